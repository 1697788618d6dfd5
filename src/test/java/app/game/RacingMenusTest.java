/*
 * Starts the racing game once for the whole class and walks its start and main menu jobs as one
 * player session. Each test begins where the previous one left the game, mostly on the main menu,
 * and NAME_ASCENDING runs them in their letter order. Menus are told apart by their numeric id,
 * and choices are made by menu action numbers through the Racing helpers.
 */
package app.game;

import static app.game.Racing.choose;
import static app.game.Racing.game;
import static app.game.Racing.press;
import static app.game.Racing.savedLevel;
import static app.game.Racing.screen;
import static app.game.Racing.selected;
import static app.game.Racing.toMainMenu;
import static app.game.Racing.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The racing game's start and main menu jobs, one scenario in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingMenusTest {

    @BeforeClass
    public static void startProgram() throws InterruptedException {
        Racing.start();
    }

    @Test
    public void a_startShowsBrandingAndSplashThenTheSoundPromptWhoseYesTurnsMusicOn() throws Exception {
        // The branding phase dropped its image and the splash slot was cleared after boot.
        assertNull(game().backgroundImage);
        // resourceIndex 1 and an empty image slot 1 show that boot has passed the splash.
        assertEquals(1, game().resourceIndex);
        assertNull(GMIDlet.images[1]);
        assertEquals(0, GameScreen2.hasFlag(3));
        // The -6 key answers yes at the sound prompt; flag 3 moves from 0 to 1.
        press(-6);
        toMainMenu();
        assertEquals(1, GameScreen2.hasFlag(3));
        // The main menu opens with action 1010 selected, the entry that opens the map.
        assertEquals(1010, selected().action);
    }

    @Test
    public void b_optionsToggleSoundAndResetProgressAfterConfirm() throws Exception {
        // Action 7 opens options (screen 7), whose selected item holds the sound value 1; each -5
        // press flips flag 3, here 1 to 0 and back to 1.
        choose(7);
        until(() -> screen() == 7);
        assertEquals(1, selected().value);
        press(-5);
        assertEquals(0, GameScreen2.hasFlag(3));
        press(-5);
        assertEquals(1, GameScreen2.hasFlag(3));

        // Progress is raised to 2 so the reset has something to clear; 1011 asks on screen 201, -6
        // confirms, and both the field and the saved level byte read 0.
        game().unlockedLevel = 2;
        choose(1011);
        until(() -> screen() == 201);
        press(-6);
        until(() -> screen() == 7);
        assertEquals(0, game().unlockedLevel);
        assertEquals(0, savedLevel());
        press(-7);
        toMainMenu();
    }

    @Test
    public void c_helpShowsItsPageAndGoesBack() throws Exception {
        choose(13);
        until(() -> screen() == 2);
        assertFalse(game().currentMenu.items.isEmpty());
        press(-7);
        toMainMenu();
    }

    @Test
    public void d_aboutShowsTheVersion() throws Exception {
        choose(14);
        until(() -> screen() == 2);
        MenuItem last = (MenuItem) game().currentMenu.items.lastElement();
        assertTrue(last.text(), last.text().endsWith(": 1.0.0"));
        press(-7);
        toMainMenu();
    }

    @Test
    public void e_exitConfirmShowsTheDemoUpsellWhoseGetItOpensTheDemoLinkAndEndsTheProgram() throws Exception {
        // Collects every message text the emulator reports, so the test can see when the demo link
        // was requested.
        StringBuffer links = new StringBuffer();
        Message.addListener((level, title, text, e) -> links.append(text));
        choose(79);
        until(() -> screen() == 15);
        // The first exit confirm is cancelled with -7; the second is accepted with -6, which shows
        // the demo screen 113.
        press(-7);
        toMainMenu();
        choose(79);
        until(() -> screen() == 15);
        press(-6);
        until(() -> screen() == 113);
        assertEquals(3004, game().currentMenu.leftSoftKey.action);
        // The left soft key, action 3004, requests the link, and the game thread ends with
        // loopStage -1.
        press(-6);
        until(() -> links.indexOf("http://example.com/racing") >= 0);
        until(() -> !GameScreen2.gameThread.isAlive());
        assertEquals(-1, game().loopStage);
    }
}
