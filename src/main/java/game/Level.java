package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of one level and the view onto it.
 *
 * Level file /l{flat level}.bin (big-endian): short cols, short rows; cols*rows bytes, the floor
 * tier of each 16-pixel cell row by row (-1 pit; a cell two tiers above its neighbour is a wall);
 * byte n, then n spawns: byte type, short x, short y, byte index, byte variant (x, y the base
 * point; a door's is its top-left corner); byte m, then m platforms: short x, short y. Spawns of
 * type Sprite.TYPE_WORD only mark places for words: placeWords puts the level's words there.
 */
public final class Level {
    private static final int[] TOP = {0x50A040, 0x80B060, 0xA0C080, 0xC0D0A0};
    private static final int[] SIDE = {0x406020, 0x507030, 0x608040, 0x709050};
    public static Spawn[] spawns = new Spawn[0];
    private static Image background;
    public int viewWidth;
    public int viewHeight;
    private int scrollX;
    private int scrollY;
    private int cols;
    private int rows;
    private byte[] grid;
    private Spawn[] wordSpots = new Spawn[0];
    private int[] platformPoints = new int[0];

    public Level(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void load(int level) {
        // Cleared first, so a missing or unreadable file leaves the level with no spawns; cols,
        // rows and grid are only replaced as they are read.
        spawns = new Spawn[0];
        try {
            InputStream stream = ApeEscape.openResource("/l" + level + ".bin");
            if (stream == null) {
                return;
            }
            DataInputStream in = new DataInputStream(stream);
            this.cols = in.readShort();
            this.rows = in.readShort();
            // One byte per cell, row by row: column c of row r is byte r * cols + c, so with 20
            // columns cell (3, 2) is byte 43.
            this.grid = new byte[this.cols * this.rows];
            in.readFully(this.grid);
            Vector things = new Vector();
            Vector spots = new Vector();
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                Spawn spawn = new Spawn(in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readByte());
                (spawn.type == Sprite.TYPE_WORD ? spots : things).addElement(spawn);
            }
            spawns = new Spawn[things.size()];
            things.copyInto(spawns);
            this.wordSpots = new Spawn[spots.size()];
            spots.copyInto(this.wordSpots);
            // The count is unsigned, 0 to 255. Each platform takes two entries, x then y.
            this.platformPoints = new int[in.readUnsignedByte() * 2];
            for (int i = 0; i < this.platformPoints.length; i++) {
                this.platformPoints[i] = in.readShort();
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadBackground(String path) {
        background = BaseCanvas.loadImage(path);
    }

    /** Hands the height grid and the platforms to LevelGrid. */
    public void build() {
        LevelGrid.cols = this.cols;
        LevelGrid.rows = this.rows;
        LevelGrid.tiers = this.grid;
        LevelGrid.platforms = new Platform[this.platformPoints.length / 2];
        for (int i = 0; i < LevelGrid.platforms.length; i++) {
            LevelGrid.platforms[i] = new Platform(this.platformPoints[2 * i], this.platformPoints[2 * i + 1]);
        }
    }

    /**
     * Adds one word spawn per word of the level, on the level's word places in file order (used
     * again 10 pixels further right when the level has more words than places).
     */
    public void placeWords(int level, SaveStore store) {
        byte[] words = store.getLevelWords(level, this);
        if (words == null || this.wordSpots.length == 0) {
            return;
        }
        Spawn[] all = new Spawn[spawns.length + words.length];
        System.arraycopy(spawns, 0, all, 0, spawns.length);
        for (int i = 0; i < words.length; i++) {
            Spawn spot = this.wordSpots[i % this.wordSpots.length];
            // i % places picks the place and i / places the shift: with 3 places and 7 words, word
            // 6 goes to place 0, 20 pixels right. The mask reads ids above 127, which the table
            // stores as negative bytes, as 128 to 255. Adding 1 gives the 1-based id a word spawn
            // carries.
            all[spawns.length + i] = new Spawn(Sprite.TYPE_WORD, spot.x + i / this.wordSpots.length * 10, spot.y, (words[i] & 0xFF) + 1, spot.variant);
        }
        spawns = all;
    }

    /** Centres the view on x, y inside the map; the top may show two tiers above the map. */
    public void scrollTo(int x, int y) {
        // When the map is narrower than the view, the upper bound goes negative and max pins the
        // view to 0. With a 176-pixel view and 20 columns (320 pixels), scrollX stays in 0 to 144.
        this.scrollX = Math.max(0, Math.min(x - this.viewWidth / 2, this.cols * LevelGrid.CELL - this.viewWidth));
        // -36 is two tiers of 18 pixels, so cells lifted two tiers on the top row are not cut off.
        this.scrollY = Math.max(-36, Math.min(y - this.viewHeight / 2, this.rows * LevelGrid.CELL - this.viewHeight));
    }

    public int getScrollX() {
        return this.scrollX;
    }

    public int getScrollY() {
        return this.scrollY;
    }

    /** Background, then each cell as a top face lifted 18 pixels per tier over its front face, then the platforms. */
    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.grid == null) {
            return;
        }
        int cell = LevelGrid.CELL;
        // Rows run to the bottom of the map, not of the view, because a raised cell of a lower row
        // is drawn higher up. Top rows go first so nearer rows cover them. With the view above the
        // map, scrollY is negative and the start is row 0.
        for (int r = Math.max(0, this.scrollY / cell); r < this.rows; r++) {
            for (int c = Math.max(0, this.scrollX / cell); c < this.cols && c * cell < this.scrollX + this.viewWidth; c++) {
                int tier = this.grid[r * this.cols + c];
                int x = c * cell - this.scrollX;
                // A pit is not lifted; it and tier 0 sit on the cell's own row.
                int y = r * cell - this.scrollY - 18 * Math.max(tier, 0);
                if (tier < 0) {
                    g.setColor(0);
                    g.fillRect(x, y, cell, cell);
                } else if (y < this.viewHeight) {
                    // Tiers above 3 reuse the tier-3 colours.
                    g.setColor(SIDE[Math.min(tier, 3)]);
                    // The front face hangs below the top face, 18 pixels per tier, down to the
                    // cell's own row.
                    g.fillRect(x, y + cell, cell, 18 * tier);
                    g.setColor(TOP[Math.min(tier, 3)]);
                    g.fillRect(x, y, cell, cell);
                    g.setColor(SIDE[Math.min(tier, 3)]);
                    g.drawRect(x, y, cell - 1, cell - 1);
                }
            }
        }
        g.setColor(0x806040);
        for (int i = 0; i < LevelGrid.platforms.length; i++) {
            // Each platform is 16 pixels wide, centred on its x, and 4 high from its y.
            g.fillRect(LevelGrid.platforms[i].x - this.scrollX - 8, LevelGrid.platforms[i].y - this.scrollY, 16, 4);
        }
    }

    public void release() {
        this.grid = null;
        background = null;
        // With no tiers, LevelGrid.floorTier answers WALL for every point.
        LevelGrid.tiers = null;
    }

    /** -1 when the target's lifted point is in view, else 0 up, 1 down, 2 left or 3 right. */
    public static int directionTo(Sprite target) {
        Level view = GameCanvas.levelMap;
        if (target == null || view == null) {
            return -1;
        }
        int dx = target.posX - view.scrollX;
        // The point is lifted by its tier as drawn, so a sprite on a raised floor is tested where
        // it shows.
        int dy = target.posY - 18 * target.tier - view.scrollY;
        if (dx >= 0 && dx < view.viewWidth && dy >= 0 && dy < view.viewHeight) {
            return -1;
        }
        dx -= view.viewWidth / 2;
        dy -= view.viewHeight / 2;
        // The larger offset from the view centre wins, and a tie counts as left or right.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }
}
