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
        while (GameCanvas.collectedCount > 0) {
            walkInto(find(Sprite.TYPE_WORD));
            until(() -> in(130, 24));
            press(FIRE);
            until(() -> GameCanvas.subState != 24 && GameCanvas.subState != 27);
            if (GameCanvas.collectedCount > 0 && GameCanvas.subState == 25) {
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
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 6);
        assertEquals(5, saved().maxWorld);
        assertEquals(0, saved().maxStage);
    }

    @Test
    public void a2World5HintShowsOnce() throws Exception {
        startShown();
        assertEquals(6, GameCanvas.currentLevel);
        assertTrue(profile().hasFlag((byte) 8));
        game().checkRewards();
        assertEquals("no second time", 21, GameCanvas.subState);
        takeAllWords();
        until(() -> in(130, 25));
        press(FIRE);
        until(() -> in(130, 23));
        press(FIRE);
        until(() -> in(130, 35));
        press(FIRE);
        until(() -> in(101, -1) && settled() && GameCanvas.selectedIndex == 7);
    }

    @Test
    public void a3EndingAfterTheLastLevel() throws Exception {
        startShown();
        assertEquals(7, GameCanvas.currentLevel);
        assertEquals(5, profile().forms);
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
