/*
 * Creates, selects, toggles and deletes profiles by keys, and after each step compares the
 * in-memory list with record 4 as decoded by saved. The tests run in name order on one program: a
 * makes the first profile, b adds a second that becomes active, c switches back and toggles its
 * option, d restarts and reads both back, e deletes them both. Each test ends on a screen the next
 * one starts from.
 */
package game;

import static game.PlatformMenu.choose;
import static game.PlatformMenu.get;
import static game.PlatformMenu.press;
import static game.PlatformMenu.to;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Profiles: create (name grid, icon, option), select, toggle the option, delete; kept in record 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformMenuProfileTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        PlatformMenu.start();
        PlatformMenu.toMainMenu();
    }

    /** Record 4 as loadProfiles reads it: active, count, then the profiles. */
    private static Monkey[] saved(int[] active) throws Exception {
        // The first byte is the active index and the second is the count; each profile is then
        // read with the current word count.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BaseCanvas.readRecord(4)));
        active[0] = in.readByte();
        Monkey[] profiles = new Monkey[in.readByte()];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = new Monkey(SaveStore.wordCount());
            profiles[i].read(in, SaveStore.wordCount());
        }
        return profiles;
    }

    private static Monkey profile(int i) throws Exception {
        // The program's profile list, the private saves Vector, read by reflection.
        return (Monkey) ((java.util.Vector) get("saves")).elementAt(i);
    }

    @Test
    public void a_playWithoutProfilesCreatesOneByNameIconAndOption() throws Exception {
        // The three fires add A, C and M to nameBuffer.
        choose(0);
        to(107);
        press(-5);
        press(-4);
        press(-4);
        press(-5);
        press(-2);
        press(-5);
        assertEquals("ACM", get("nameBuffer"));
        // The right soft key removes the last letter and the left soft key accepts, so the name
        // kept is AC.
        press(-7);
        press(-6);
        to(108);
        assertEquals("AC", profile(0).name);
        press(-4);
        press(-2);
        press(-5);
        to(110);
        assertEquals(7, profile(0).icon);
        // Row 2 opens state 113 and the right soft key returns unchanged; row 1 then finishes the
        // profile, which is saved with option 1.
        choose(2);
        to(113);
        press(-7);
        to(110);
        choose(1);
        to(100);
        int[] active = new int[1];
        Monkey[] saved = saved(active);
        assertEquals(1, saved.length);
        assertEquals("AC", saved[0].name);
        assertEquals(7, saved[0].icon);
        assertEquals(1, saved[0].option);
    }

    @Test
    public void b_aSecondProfileCannotTakeAUsedIconAndBecomesActive() throws Exception {
        choose(4);
        to(106);
        choose(1);
        to(107);
        // One fire and the left soft key make the name A.
        press(-5);
        press(-6);
        to(108);
        // The icon under the cursor is 7, which the first profile holds, so fire leaves the picker
        // open; one step back and fire take icon 6.
        press(-2);
        press(-4);
        press(-5);
        assertEquals(108, GameCanvas.lastState);
        press(-3);
        press(-5);
        to(110);
        // Finishing with row 0 saves option 0, and the new profile at index 1 becomes the active
        // one.
        choose(0);
        to(100);
        int[] active = new int[1];
        Monkey[] saved = saved(active);
        assertEquals(2, saved.length);
        assertEquals(1, active[0]);
        assertEquals(6, saved[1].icon);
        assertEquals(0, saved[1].option);
    }

    @Test
    public void c_selectingAProfileTogglesItsOptionAndUsesIt() throws Exception {
        choose(4);
        to(106);
        choose(0);
        to(111);
        // Row 1 toggles the option from 1 to 0 in memory at once; row 0 selects the profile and
        // saves it as active.
        choose(1);
        assertEquals(0, profile(0).option);
        choose(0);
        to(100);
        int[] active = new int[1];
        Monkey[] saved = saved(active);
        assertEquals(0, active[0]);
        assertEquals(0, saved[0].option);
    }

    @Test
    public void d_profilesAreReadBackOnTheNextStart() throws Exception {
        press(-7);
        to(2);
        // restart keeps the record store, so both profiles come back from record 4 with AC active.
        PlatformMenu.restart();
        assertEquals(2, ((java.util.Vector) get("saves")).size());
        assertEquals("AC", PlatformMenu.profile().name);
        assertEquals("A", profile(1).name);
        assertEquals(6, profile(1).icon);
        PlatformMenu.toMainMenu();
    }

    @Test
    public void e_deleteAsksFirstThenLeavesTheListOrTheMainMenuWithTheLast() throws Exception {
        choose(0);
        to(100);
        choose(4);
        to(106);
        choose(1);
        to(111);
        choose(2);
        to(112);
        // The first delete prompt (state 112) is cancelled with the right soft key; the second is
        // confirmed with the left soft key, which leaves only AC.
        press(-7);
        to(106);
        choose(1);
        to(111);
        choose(2);
        to(112);
        press(-6);
        to(106);
        int[] active = new int[1];
        assertEquals(1, saved(active).length);
        assertEquals("AC", saved(active)[0].name);
        choose(0);
        to(111);
        choose(2);
        to(112);
        // Deleting the last profile returns to the main menu rather than the list, and record 4
        // then holds none, so play opens name entry again.
        press(-6);
        to(2);
        assertEquals(0, saved(active).length);
        choose(0);
        to(107);
    }
}
