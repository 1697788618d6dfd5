package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A player profile, kept in record 4 (see GameCanvas.loadProfiles).
 *
 * Layout of write and read: UTF name; bytes icon, world, stage, maxWorld, maxStage, bestWorld,
 * lives, forms, muted, option, flags, health; shorts coins, deaths; short n, then n bytes
 * collectedWords; byte L, then L bytes visitedLevels and L bytes keysFound. wordsLeft is not
 * stored but counted from collectedWords.
 */
public final class Monkey {
    /** Collection pictures 0-4 and extras 5-9, as ids into hasCollectible. */
    public static final int[] collectionIds = {0, 1, 2, 3, 4};
    public static final int[] extraIds = {5, 6, 7, 8, 9};
    /** The flat levels that can be played, one per collection picture. */
    private static final int[] PLAYABLE_LEVELS = {0, 1, 2, 6, 7};

    public String name = "";
    public byte icon;
    public byte world;
    public byte stage;
    public byte maxWorld;
    public byte maxStage;
    /** Best world finished without ever dying; world 0 is the tutorial. */
    public byte bestWorld;
    public byte lives = 3;
    public short deaths;
    public short coins;
    /** Hit points at the start of a level. */
    public byte health = 3;
    /** Highest form unlocked, 2 to 5. */
    public byte forms = 2;
    public int wordsLeft;
    public byte[] collectedWords;
    public byte[] visitedLevels;
    public byte[] keysFound;
    public byte muted;
    public byte option;
    /** Bits: 1 has played, 2/4/8 the one-time hints of worlds 2/4/5. */
    private byte flags;

    /**
     * visitedLevels and keysFound hold one byte per level of all worlds, summed from
     * GameData.levelsPerWorld.
     */
    public Monkey(int wordCount) {
        this.collectedWords = new byte[wordCount];
        this.wordsLeft = wordCount;
        int levels = 0;
        for (int i = 0; i < GameData.levelsPerWorld.length; i++) {
            levels += GameData.levelsPerWorld[i];
        }
        this.visitedLevels = new byte[levels];
        this.keysFound = new byte[levels];
    }

    /** Choice 0 of the profile option is "on". */
    public boolean isOptionOn() {
        return this.option == 0;
    }

    public boolean hasFlag(byte flag) {
        return (this.flags & flag) != 0;
    }

    public void setFlag(byte flag) {
        this.flags |= flag;
    }

    /**
     * Ids 0-4: every word of the playable level of that number is collected. Ids 5-9: form 3,
     * form 4 and form 5 unlocked, a world finished without dying, 100 coins.
     */
    public boolean hasCollectible(int id, SaveStore store) {
        switch (id) {
        case 5:
            return this.forms >= 3;
        case 6:
            return this.forms >= 4;
        case 7:
            return this.forms >= 5;
        case 8:
            return this.bestWorld >= 1;
        case 9:
            return this.coins >= 100;
        default:
            byte[] words = store.getLevelWords(PLAYABLE_LEVELS[id], null);
            if (words == null) {
                return false;
            }
            for (int i = 0; i < words.length; i++) {
                // A word counts as collected only when its entry is exactly 1.
                if (this.collectedWords[words[i]] != 1) {
                    return false;
                }
            }
            return true;
        }
    }

    public void read(DataInputStream in, int n) throws IOException {
        this.name = in.readUTF();
        this.icon = in.readByte();
        this.world = in.readByte();
        this.stage = in.readByte();
        this.maxWorld = in.readByte();
        this.maxStage = in.readByte();
        this.bestWorld = in.readByte();
        this.lives = in.readByte();
        this.forms = in.readByte();
        this.muted = in.readByte();
        this.option = in.readByte();
        this.flags = in.readByte();
        this.health = in.readByte();
        this.coins = in.readShort();
        this.deaths = in.readShort();
        // A word table of another size keeps the words both share.
        this.collectedWords = readBytes(in, in.readShort(), n);
        // Counts down one per entry, which assumes each entry is 0 or 1: with n 40 and 12 entries
        // at 1, wordsLeft is 28.
        this.wordsLeft = n;
        for (int i = 0; i < n; i++) {
            this.wordsLeft -= this.collectedWords[i];
        }
        // The same count covers both arrays, since write stores them at one length.
        int levels = in.readByte();
        this.visitedLevels = readBytes(in, levels, this.visitedLevels.length);
        this.keysFound = readBytes(in, levels, this.keysFound.length);
    }

    /**
     * Consumes every stored byte so the next field lines up, but keeps only size of them. With
     * stored 5 and size 3, the first three are kept; with stored 2 and size 3, the last stays 0.
     */
    private static byte[] readBytes(DataInputStream in, int stored, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < stored; i++) {
            byte b = in.readByte();
            if (i < size) {
                bytes[i] = b;
            }
        }
        return bytes;
    }

    public void write(DataOutputStream out, int n) throws IOException {
        out.writeUTF(this.name);
        out.writeByte(this.icon);
        out.writeByte(this.world);
        out.writeByte(this.stage);
        out.writeByte(this.maxWorld);
        out.writeByte(this.maxStage);
        out.writeByte(this.bestWorld);
        out.writeByte(this.lives);
        out.writeByte(this.forms);
        out.writeByte(this.muted);
        out.writeByte(this.option);
        out.writeByte(this.flags);
        out.writeByte(this.health);
        out.writeShort(this.coins);
        out.writeShort(this.deaths);
        out.writeShort(n);
        // collectedWords needs at least n bytes.
        out.write(this.collectedWords, 0, n);
        // One length byte covers both arrays, so keysFound must be as long as visitedLevels.
        // writeByte keeps only the low 8 bits of the length.
        out.writeByte(this.visitedLevels.length);
        out.write(this.visitedLevels);
        out.write(this.keysFound);
    }
}
