/*
 * Opens each page of the main menu (state 2) and returns there with the right soft key, -7,
 * checking the lines each page holds and what its keys do. All tests share one started program and
 * run in name order.
 */
package game;

import static game.PlatformMenu.choose;
import static game.PlatformMenu.get;
import static game.PlatformMenu.press;
import static game.PlatformMenu.to;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's pages: info and its link, help and its topics, credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformMenuPagesTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        PlatformMenu.start();
        PlatformMenu.toMainMenu();
    }

    @Test
    public void a_infoOpensItsLinkOnTheLeftSoftKeyAndStays() throws Exception {
        // Row 1 of the main menu opens the info page, state 95.
        choose(1);
        to(95);
        String[] page = (String[]) get("menuItems");
        assertTrue(String.join(" ", page).startsWith("News and more"));
        // The left soft key asks the phone to open the info link; the page stays open and the
        // program does not exit.
        press(-6);
        PlatformMenu.until(() -> PlatformMenu.links.indexOf("http://example.com/platform/info") >= 0);
        assertEquals(95, GameCanvas.lastState);
        assertEquals(0, GameCanvas.exitFlag);
        press(-7);
        to(2);
    }

    @Test
    public void b_helpTopicsJumpToTheirPage() throws Exception {
        choose(3);
        to(7);
        assertEquals(0, get("menuSelection"));
        // The left soft key opens the topic list, state 9, and choosing topic 2 returns to help
        // with the cursor on that topic's first line.
        press(-6);
        to(9);
        choose(2);
        to(7);
        // itemOffsets[2] is the index of topic 2's first line in menuItems; the line before it is
        // blank.
        int start = GameCanvas.itemOffsets[2];
        String[] lines = (String[]) get("menuItems");
        assertTrue(start > 0);
        assertEquals(start, get("menuSelection"));
        assertTrue(lines[start], lines[start].startsWith("New forms open"));
        assertEquals("", lines[start - 1]);
        assertTrue(BaseCanvas.controlsPage[0].startsWith("Arrows"));
        press(-7);
        to(2);
    }

    @Test
    public void c_creditsShowTheirLinesAndGoBack() throws Exception {
        choose(4);
        to(8);
        assertArrayEquals(BaseCanvas.creditLines, (String[]) get("menuItems"));
        press(-7);
        to(2);
    }
}
