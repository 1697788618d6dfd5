/*
 * Calls GameCanvas's progress and unlock rules by reflection on a started program, without driving
 * any menu, and round-trips a profile through its record format. Setup adds one profile so that
 * profile() has a target to change.
 */
package game;

import static game.PlatformMenu.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The progress, unlock and profile record rules under the menus. */
public class PlatformMenuRulesTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        PlatformMenu.start();
        call("addProfile");
    }

    private static Object call(String name, Object... args) throws Exception {
        // Takes the first method that getDeclaredMethods lists with this name and argument count;
        // argument types are not compared, and invoke unboxes Integer arguments to int.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(PlatformMenu.game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void levelsBelongToWorldsAndWorldsTwoToFourAreSkippedWhenProgressMovesOn() throws Exception {
        int[] worlds = new int[9];
        for (int i = 0; i < worlds.length; i++) {
            worlds[i] = (Integer) call("worldOfLevel", i);
        }
        // Levels 0 to 7 belong to worlds 0, 1, 1, 2, 3, 4, 5, 5, and level 8 gives -1.
        assertArrayEquals(new int[] {0, 1, 1, 2, 3, 4, 5, 5, -1}, worlds);

        profile().world = 0;
        profile().stage = 0;
        // From world 0, stage 0, advancing sets the furthest progress to world 1, stage 0, which
        // unlocks level 1 but not level 2.
        call("advanceMaxProgress");
        assertEquals(1, profile().maxWorld);
        assertEquals(0, profile().maxStage);
        assertTrue((Boolean) call("isLevelUnlocked", 1));
        assertFalse((Boolean) call("isLevelUnlocked", 2));

        profile().world = 1;
        profile().stage = 1;
        // From world 1, stage 1 the next world would be 2, but worlds 2 to 4 are passed over, so
        // the furthest progress becomes world 5, stage 0: level 6 and reward 3 open, while level 7
        // and reward 5 stay shut.
        call("advanceMaxProgress");
        assertEquals(5, profile().maxWorld);
        assertEquals(0, profile().maxStage);
        assertTrue((Boolean) call("isLevelUnlocked", 6));
        assertFalse((Boolean) call("isLevelUnlocked", 7));
        assertTrue((Boolean) call("isRewardUnlocked", 3));
        assertFalse((Boolean) call("isRewardUnlocked", 5));

        // Furthest progress never goes back.
        call("updateMaxProgress", 1, 1);
        assertEquals(5, profile().maxWorld);
        assertEquals(0, profile().maxStage);
    }

    @Test
    public void aProfileReadsBackFromItsRecordAndKeepsTheWordsAnotherTableShares() throws Exception {
        Monkey m = new Monkey(90);
        m.name = "ZED";
        m.icon = 4;
        m.maxWorld = 5;
        m.maxStage = 1;
        m.forms = 4;
        m.coins = 250;
        m.deaths = 3;
        m.option = 1;
        m.setFlag((byte) 4);
        m.collectedWords[2] = 1;
        m.collectedWords[89] = 1;
        m.keysFound[6] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written with a 90-word table in which words 2 and 89 are collected.
        m.write(new DataOutputStream(bytes), 90);

        Monkey same = new Monkey(90);
        same.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 90);
        assertEquals("ZED", same.name);
        assertEquals(250, same.coins);
        // wordsLeft comes out as 90 - 2 = 88.
        assertEquals(88, same.wordsLeft);
        assertTrue(same.hasFlag((byte) 4));
        assertFalse(same.hasFlag((byte) 1));
        assertArrayEquals(m.keysFound, same.keysFound);
        assertEquals(1, same.option);

        Monkey shorter = new Monkey(50);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Read with a 50-word table, word 89 falls outside, so 50 - 1 = 49 are left, and no bytes
        // remain in the stream afterwards.
        shorter.read(in, 50);
        assertEquals(50, shorter.collectedWords.length);
        assertEquals(49, shorter.wordsLeft);
        assertEquals(0, in.available());
    }
}
