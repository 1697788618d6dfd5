/*
 * Clears the trial, sets a profile to the last level of world 1 and plays on in the order a1 to a4
 * to the ending, each test starting where the previous one stopped. takeAllWords empties a level,
 * taking the stay choice whenever the goal is met with words left. Progress is checked in memory,
 * in record 4 and through the selected item of level select.
 */
package game;

import static game.PlatformLevel.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the trial cleared by this test, a profile standing at the last level of world 1 plays on
 * through world 5 to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelLaterTest {
    @BeforeClass
    public static void start() throws Exception {
        toLevelSelect();
        // With trialMode off the time limit cannot stop play; RSK returns to profile screen 100,
        // where current and highest world and stage are set to 1.
        BaseCanvas.trialMode = false;
        press(RSK);
        until(() -> in(100, -1));
        profile().world = profile().maxWorld = 1;
        profile().stage = profile().maxStage = 1;
        press(FIRE);
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 2);
    }

    /** Takes every word left on the level, choosing to stay when the goal is met first. */
    static void takeAllWords() throws InterruptedException {
        while (GameCanvas.wordsOnMap > 0) {
            walkInto(find(Sprite.TYPE_WORD));
            until(() -> in(130, 24));
            press(FIRE);
            // After the notice the loop waits for a subState other than 24 and 27; a goal screen
            // with words still left is answered by FIRE, FIRE, DOWN and FIRE, the path that stays
            // in the level.
            until(() -> GameCanvas.subState != 24 && GameCanvas.subState != 27);
            if (GameCanvas.wordsOnMap > 0 && GameCanvas.subState == 25) {
                press(FIRE);
                until(() -> in(130, 23));
                press(FIRE);
                until(() -> in(130, 35));
                press(DOWN);
                press(FIRE);
                until(() -> in(130, 21));
            }
        }
    }

    @Test
    public void a1WorldEndSkipsToWorld5() throws Exception {
        // Level 2 ends world 1: its goal shows narration text 2 first among the pending items,
        // compared by the first ten characters.
        startShown();
        assertEquals(2, GameCanvas.currentLevel);
        takeAllWords();
        until(() -> in(130, 25));
        press(FIRE);
        until(() -> in(130, 23));
        assertEquals("end of world 1", GameCanvas.narrationTexts[2].substring(0, 10),
                ((String[]) get(GameCanvas.class, game(), "pendingItems"))[0].substring(0, 10));
        press(FIRE);
        until(() -> in(130, 35));
        press(FIRE);
        // Level select then selects item 6 and the saved profile opens world 5 stage 0.
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 6);
        assertEquals(5, saved().maxWorld);
        assertEquals(0, saved().maxStage);
    }

    @Test
    public void a2World5HintShowsOnce() throws Exception {
        startShown();
        assertEquals(6, GameCanvas.currentLevel);
        // Profile flag 8 is set once the level starts; a second checkRewards call leaves play at
        // 21, so the hint does not show again.
        assertTrue(profile().hasFlag((byte) 8));
        game().checkRewards();
        assertEquals("no second time", 21, GameCanvas.subState);
    }

    @Test
    public void a3World5RidersPlatformFormsAndTheSpecialForm() throws Exception {
        Sprite carrier = find(Sprite.TYPE_CARRIER);
        Sprite bird = find(Sprite.TYPE_BIRD);
        // The carrier is above tier 0, and the bird shares its tier and y.
        assertTrue(carrier.tier > 0);
        assertEquals("the bird sits on its carrier", carrier.tier, bird.tier);
        assertEquals(carrier.posY, bird.posY);

        Sprite rider = null;
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Sprite word = (Sprite) GameCanvas.entities.elementAt(i);
            // The rider is the last word whose wordData[4] is 1; once it moves it stays within one
            // pixel of platform 0.
            if (word.kind == Sprite.TYPE_WORD && word.wordData[4] == 1) {
                rider = word;
            }
        }
        Sprite onPlatform = rider;
        int x = rider.posX;
        until(() -> onPlatform.posX != x);
        assertTrue("the word moves with its platform", Math.abs(rider.posX - LevelGrid.platforms[0].x) <= 1);

        int[] ground = new int[2];
        for (int form = 0; form < 2; form++) {
            Sprite player = GameCanvas.player;
            // For each form the player is placed at x 150 on tier 0 (retried while the game thread
            // moves it) and walks right for 25 frames; key 51 then switches form.
            for (int i = 0; i < 5 && player.posX != 150; i++) {
                player.placeAt(150, 200, 0);
                Thread.sleep(150);
            }
            int frame = BaseCanvas.frameCount;
            hold(RIGHT, () -> BaseCanvas.frameCount >= frame + 25);
            ground[form] = player.posX - 150;
            press(51);
        }
        // The second form ends as form 4, and the first form's distance beats the second's by more
        // than 10 pixels.
        assertEquals(4, game().currentForm);
        assertTrue("leaf " + ground[0] + " > stone " + ground[1], ground[0] > ground[1] + 10);

        assertTrue(GameCanvas.player.isSpecialForm());
        // RSK opens menu 22, three DOWN presses and FIRE show reward page 3 in subState 19, and
        // three UP presses with FIRE return to play.
        press(RSK);
        until(() -> in(130, 22));
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(() -> in(130, 19));
        assertEquals("the special form's page", 3, get(GameCanvas.class, game(), "rewardPage"));
        press(RSK);
        until(() -> in(130, 22));
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        press(FIRE);
        until(() -> in(130, 21));
        takeAllWords();
        until(() -> in(130, 25));
        press(FIRE);
        until(() -> in(130, 23));
        press(FIRE);
        until(() -> in(130, 35));
        press(FIRE);
        // Finishing level 6 selects item 7 in level select.
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 7);
    }

    @Test
    public void a4EndingAfterTheLastLevel() throws Exception {
        startShown();
        assertEquals(7, GameCanvas.currentLevel);
        assertEquals(5, profile().forms);
        // On level 7, with five forms, taking every word leads to the ending in subState 37; two
        // FIREs reach state 2, and the saved profile is back at world 1 stage 0 with best world 5.
        takeAllWords();
        until(() -> in(130, 37));
        press(FIRE);
        press(FIRE);
        until(() -> in(2, -1));
        assertEquals(1, saved().world);
        assertEquals(0, saved().stage);
        assertEquals(5, saved().bestWorld);
    }
}
