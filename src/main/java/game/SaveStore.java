package game;

import java.io.DataInputStream;

/**
 * The word table, read once from the jar and never changed.
 *
 * /mb.bin: short N, then N records of 10 bytes, record w for word id w: [0] flat level, [4] 1 when
 * the word rides a moving platform, [9] picture (a /monkeybook.bin entry), the other bytes 0.
 * Where a word lies is up to its level file (Level.placeWords).
 */
public final class SaveStore {
    private static String path;
    private static byte[][] words = new byte[0][];

    public SaveStore(String path) {
        // The path is static, so the store made last decides what load reads.
        SaveStore.path = path;
    }

    public static void load() {
        try {
            DataInputStream in = new DataInputStream(ApeEscape.openResource(path));
            // Every record is read as 10 bytes, whatever its fields.
            byte[][] table = new byte[in.readShort()][10];
            for (int i = 0; i < table.length; i++) {
                in.readFully(table[i]);
            }
            in.close();
            // Assigned only after all records are read, so a failed load keeps the previous table,
            // at first the empty one.
            words = table;
        } catch (Exception ex) {
        }
    }

    /** The table is read-only, so a new store holds nothing of it to reset. */
    public static void reset() {
    }

    /** The table is read-only, so nothing of it is kept in the store. */
    public static void restore() {
    }

    public static int wordCount() {
        return words.length;
    }

    /** The record of word w. Callers share it and must not change it. */
    public static byte[] getWord(int w) {
        return words[w];
    }

    /** The ids of the words of a flat level in table order, or null if it has none. */
    public byte[] getLevelWords(int level, Level levelMap) {
        // Two passes, counting and then filling, so the array is exactly the size needed.
        int count = 0;
        for (int i = 0; i < words.length; i++) {
            if (words[i][0] == level) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        byte[] ids = new byte[count];
        count = 0;
        for (int i = 0; i < words.length; i++) {
            if (words[i][0] == level) {
                // Ids above 127 become negative bytes; Level.placeWords masks them back with 0xFF.
                ids[count++] = (byte) i;
            }
        }
        return ids;
    }
}
