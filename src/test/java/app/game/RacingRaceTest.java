/*
 * Starts the racing game once and plays one session through the tests in letter order, so d runs
 * between c and e and the race begun in c carries on through d, e and f. level() reads the running
 * race from GameScreen2.activeScreen, and tests set fields such as unlockedLevel, demoMode and the
 * hero's fixed-point position directly to reach a case without playing to it. Progress and demo
 * mode carry over from one test to the next.
 */
package app.game;

import static app.game.Racing.choose;
import static app.game.Racing.game;
import static app.game.Racing.press;
import static app.game.Racing.savedLevel;
import static app.game.Racing.screen;
import static app.game.Racing.toMainMenu;
import static app.game.Racing.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import wrapper.Host;

/** The racing game's map, race, pause, summary, demo and '#551' jobs, as one player's session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingRaceTest {

    @BeforeClass
    public static void startProgram() throws InterruptedException {
        Racing.start();
    }

    private static Level level() {
        // Null when no race is running, as after a quit from the pause menu.
        return GameScreen2.activeScreen;
    }

    private static short node(int level, int field) {
        // levelData holds four shorts per map node, so node 2 field 1 is entry 9; the moves
        // compare field 1 for one axis and field 2 for the other.
        return game().levelData[level * 4 + field];
    }

    /** Opens the map from the main menu and starts the selected level with the left soft key. */
    private static Level startLevel(int index) throws InterruptedException {
        choose(1010);
        until(() -> screen() == 110);
        // Each -3 press moves the map selection; at most eight tries, and the assertion catches an
        // index that cannot be reached.
        for (int i = 0; i < 8 && game().currentMenu.selectedIndex != index; i++) {
            press(-3);
        }
        assertEquals(index, game().currentMenu.selectedIndex);
        // The -6 key starts the race; the opponents' run ahead can outlast a single wait, so up to
        // four waits are made for phase 1.
        press(-6);
        // The opponents' run ahead may take longer than one wait.
        for (int i = 0; i < 3 && !Host.waitFor(() -> level() != null && level().phase == 1); i++) {
        }
        until(() -> level() != null && level().phase == 1);
        return level();
    }

    @Test
    public void a_noAtTheSoundPromptLeavesMusicOff() throws Exception {
        press(-7);
        toMainMenu();
        assertEquals(0, GameScreen2.hasFlag(3));
    }

    @Test
    public void b_mapMovesToTheNearestUnlockedLevelInEachDirection() throws Exception {
        // With levels 0 to 2 unlocked the map lists three nodes and selects the furthest unlocked
        // one, index 2.
        game().unlockedLevel = 2;
        choose(1010);
        until(() -> screen() == 110);
        assertEquals(3, game().currentMenu.items.size());
        assertEquals(2, game().currentMenu.selectedIndex);
        // The first four keys move along field 2 and the last four along field 1; -2, 56, -4 and
        // 54 expect a larger value, the others a smaller one.
        int[] keys = {-2, 56, -1, 50, -4, 54, -3, 52};
        for (int k = 0; k < keys.length; k++) {
            int from = game().currentMenu.selectedIndex;
            press(keys[k]);
            int to = game().currentMenu.selectedIndex;
            assertEquals(game().currentMenu.items.elementAt(to), game().currentMenu.selectedItem);
            // A node on that side is taken when there is one; otherwise the selection wraps to the far side.
            int field = k < 4 ? 2 : 1;
            int sign = k < 2 || k == 4 || k == 5 ? 1 : -1;
            boolean any = false;
            int far = node(to, field);
            for (int i = 0; i < 3; i++) {
                // any tells whether some node lies strictly on the pressed side; far is where the
                // selection wraps to, the smallest value for a move toward larger values and the
                // largest otherwise. Example: field values 10, 40 and 70 with 70 selected and a
                // move toward larger values: no node is larger, so the selection must land on 10.
                any |= (node(i, field) - node(from, field)) * sign > 0;
                far = sign > 0 ? Math.min(far, node(i, field)) : Math.max(far, node(i, field));
            }
            String step = "key " + keys[k] + " from " + from + " to " + to;
            if (any) {
                assertTrue(step, (node(to, field) - node(from, field)) * sign > 0);
            } else {
                assertEquals(step, far, node(to, field));
            }
        }
        press(-7);
        toMainMenu();
    }

    @Test
    public void c_opponentsRunAheadThenTheRaceStarts() throws Exception {
        // All opponents start ahead of the hero, so the hero is last: with three opponents place
        // is 4.
        Level race = startLevel(0);
        assertEquals(0, GameScreen2.currentLevel);
        for (int i = 0; i < Level.obstacles.length; i++) {
            assertTrue(Level.obstacles[i].posX > Level.hero.posX);
        }
        assertEquals(Level.obstacles.length + 1, race.place);
    }

    @Test
    public void e_upAndDownChangeLanesButNotThroughWalls() throws Exception {
        Level race = level();
        int y = Level.hero.posY;
        // Holding -2 for two seconds moves the hero down; each sample converts the hero's y to map
        // rows by subtracting scrollY and checks that the tile under it lacks bit 0x04.
        Host.display().keyPressed(-2);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            int mapY = Level.hero.posY - race.map.scrollY;
            assertEquals(0, race.map.collisionAt(Level.hero.posX, mapY) & 0x04);
        }
        Host.display().keyReleased(-2);
        int bottom = Level.hero.posY;
        assertTrue(bottom > y);
        // The way back up is the way the hero came down.
        Host.display().keyPressed(-1);
        until(() -> Level.hero.posY < bottom);
        Host.display().keyReleased(-1);
    }

    /** Puts the hero just before the first tile in its period that has the flag. */
    private static void placeBefore(int flag) {
        // Scans the map column by column in 14-pixel tiles for the first tile carrying the flag
        // whose left neighbour, at mid-tile height, has none of bits 0x04, 0x10 and 0x20.
        TileMap map = level().map;
        for (int x = 0; x < map.columns * 14; x += 14) {
            for (int y = 0; y < map.trackHeight; y += 14) {
                if ((map.collisionAt(x, y) & flag) != 0 && x >= 14 && (map.collisionAt(x - 14, y + 7) & 0x34) == 0) {
                    int period = map.columns * 14;
                    // The hero is put into the next repeat of the map, one period of columns times
                    // 14 pixels ahead. Example: 50 columns give a period of 700, so a hero at x
                    // 1234 gets base 1234 - 534 + 700 = 1400 and lands 10 pixels before the tile.
                    int base = Level.hero.posX - Level.hero.posX % period + period;
                    // The fixed-point fields keep 8 fraction bits, hence the shift; scrollY is
                    // added back to turn the map row into the hero's y.
                    Level.hero.fixedY = (y + 7 + map.scrollY) << 8;
                    Level.hero.fixedX = (base + x - 10) << 8;
                    return;
                }
            }
        }
        // Fails the test if the map has no such tile.
        throw new AssertionError("no tile with flag " + flag);
    }

    @Test
    public void f_rampsJumpAndSlowTilesBrake() throws Exception {
        Level race = level();
        // Waiting until neither jumping nor ducking is set makes sure the next change comes from
        // the placed tile.
        until(() -> !race.jumping && !race.ducking);
        placeBefore(0x10);
        until(() -> race.jumping);
        // Over a ramp (0x10) the hero goes through state 3 and then lands in state 0; a 0x20 tile
        // then sets ducking.
        until(() -> Level.hero.state == 3);
        until(() -> !race.jumping && Level.hero.state == 0);
        placeBefore(0x20);
        until(() -> race.ducking);
    }

    @Test
    public void d_passingTheOpponentsImprovesThePlace() throws Exception {
        Level race = level();
        int place = race.place;
        int ahead = 0;
        for (int i = 0; i < Level.obstacles.length; i++) {
            ahead = Math.max(ahead, Level.obstacles[i].posX);
        }
        // Puts the hero 20 pixels past the furthest opponent, so the place must drop.
        Level.hero.fixedX = (ahead + 20) << 8;
        until(() -> race.place < place);
    }

    @Test
    public void g_pauseMenuResumesRestartsAndQuitsToTheMainMenu() throws Exception {
        Level race = level();
        // -7 opens pause screen 9 with loopStage 3; -5 resumes, giving screenState 1 and loopStage
        // 5.
        press(-7);
        until(() -> screen() == 9 && game().loopStage == 3);
        press(-5);
        until(() -> game().screenState == 1 && game().loopStage == 5);
        // Hiding the canvas pauses the game too.
        game().hideNotify();
        game().showNotify();
        until(() -> screen() == 9);
        // Action 17 asks on screen 202 and -6 restarts, which makes a new Level object in place of
        // the old race.
        choose(17);
        until(() -> screen() == 202);
        press(-6);
        until(() -> level() != null && level() != race && game().loopStage == 5);
        press(-7);
        until(() -> screen() == 9);
        // Action 5 asks on screen 6 and -6 quits to the main menu, with no race left.
        choose(5);
        until(() -> screen() == 6);
        press(-6);
        toMainMenu();
        assertEquals(null, level());
    }

    @Test
    public void h_hash551WinsTheRaceAndTheSummaryUnlocksTheNextLevel() throws Exception {
        // The keys are the character codes of '#', '5', '5' and '1'; the win moves progress from 0
        // to 1 on summary screen 111.
        game().unlockedLevel = 0;
        startLevel(0);
        for (int key : new int[] {35, 53, 53, 49}) {
            Host.press(key);
        }
        until(() -> screen() == 111);
        assertEquals(1, game().unlockedLevel);
        // The game loop saves once the race has ended.
        until(() -> level() == null);
        assertEquals(1, savedLevel());
        // The summary's right soft key leads back to map screen 110.
        MenuItem back = game().currentMenu.rightSoftKey;
        assertEquals(110, ((MenuScreen) back.target).id);
    }

    @Test
    public void i_inDemoTheNextLevelLeadsToTheDemoNotice() throws Exception {
        // Demo mode is still on from the start, so the summary's -6 key shows demo notice 112
        // instead of the next level.
        assertTrue(GameScreen2.demoMode);
        press(-6);
        until(() -> screen() == 112);
        press(-6);
        toMainMenu();
        // Even with progress at 7 the map in demo mode lists only three nodes.
        game().unlockedLevel = 7;
        choose(1010);
        until(() -> screen() == 110);
        assertEquals(3, game().currentMenu.items.size());
        press(-7);
        toMainMenu();
    }

    @Test
    public void j_withDemoClearedTheSummaryStartsTheNextLevel() throws Exception {
        // With demo mode cleared, the summary's left soft key carries action 1202 and starts level
        // 2.
        GameScreen2.demoMode = false;
        game().unlockedLevel = 1;
        startLevel(1);
        for (int key : new int[] {35, 53, 53, 49}) {
            Host.press(key);
        }
        until(() -> screen() == 111);
        assertEquals(2, game().unlockedLevel);
        assertEquals(1202, game().currentMenu.leftSoftKey.action);
        Level won = level();
        press(-6);
        until(() -> level() != null && level() != won && game().screenState == 1);
        assertEquals(2, GameScreen2.currentLevel);
    }
}
