package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The race track: a grid of 14 pixel tiles that repeats along x every columns * 14 pixels.
 * trackHeight is the track's height in pixels. Each tile kind carries collision flags: 0x02 boost,
 * 0x04 wall, 0x10 ramp (jump), 0x20 slow.
 */
public final class TileMap {

    public static final int TILE = 14;

    public static int tileWidth = TILE;
    public static int tilesPerRow;

    public Image image;
    public int trackHeight;
    public int columns;
    public int scrollX;
    public int scrollY;
    public Waypoint[] waypoints;

    private int rows;
    private byte[] tiles;
    private byte[] flags;
    private int viewWidth;

    public TileMap(int viewWidth, int viewHeight) {
        resize(viewWidth, viewHeight);
    }

    /**
     * /b/b<N>: byte tilesPerRow (tile kinds per row of the tile sheet, whose cells are 14 px),
     * byte rows, short columns (one period), then rows * columns tile kinds as bytes, row by row;
     * byte kind count and one flag byte per kind; byte waypoint count and per waypoint short x,
     * short y (map pixels), byte choiceCount, byte firstChoice; byte choice count and one byte
     * per choice (a waypoint number).
     */
    public void load(DataInputStream dis) throws IOException {
        // Static: the last map loaded sets it for all maps.
        tilesPerRow = dis.readUnsignedByte();
        rows = dis.readUnsignedByte();
        columns = dis.readShort();
        trackHeight = rows * TILE;
        // Row-major: the tile at row r, column c is tiles[r * columns + c].
        tiles = new byte[rows * columns];
        dis.readFully(tiles);
        flags = new byte[dis.readUnsignedByte()];
        dis.readFully(flags);
        waypoints = new Waypoint[dis.readUnsignedByte()];
        for (int i = 0; i < waypoints.length; i++) {
            Waypoint p = waypoints[i] = new Waypoint();
            p.x = dis.readShort();
            p.y = dis.readShort();
            p.choiceCount = dis.readUnsignedByte();
            p.firstChoice = dis.readUnsignedByte();
        }
        Waypoint.choiceTable = new short[dis.readUnsignedByte()];
        for (int i = 0; i < Waypoint.choiceTable.length; i++) {
            // Each choice is a waypoint number from 0 to 255.
            Waypoint.choiceTable[i] = (short) dis.readUnsignedByte();
        }
    }

    /** The view's width bounds the columns paint draws; every row is drawn. */
    public void resize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
    }

    /**
     * Sets every tile of the region (in tiles, columns x to x + w, rows y to y + h) to the kind
     * the region's first tile has. Columns wrap like the map.
     */
    public void fillRegion(int x, int y, int w, int h) {
        if (tiles == null || columns == 0) {
            return;
        }
        // Rows past the map are skipped; columns wrap, so a w above columns only refills the row.
        for (int r = y; r < y + h && r < rows; r++) {
            // Each row takes the kind of its own tile at column x.
            byte kind = tiles[r * columns + x % columns];
            for (int c = x; c < x + w; c++) {
                tiles[r * columns + c % columns] = kind;
            }
        }
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
    }

    /** The flags of the tile under world x and map y; above or below the track is a wall. */
    public int collisionAt(int x, int y) {
        if (y < 0 || y >= trackHeight || tiles == null) {
            // 0x04, a wall; also returned before a map is loaded.
            return 0x04;
        }
        int period = columns * TILE;
        // The double modulo handles negative x: with 20 columns (period 280), x -14 gives column
        // 19.
        int c = (x % period + period) % period / TILE;
        int kind = tiles[y / TILE * columns + c] & 0xFF;
        // A kind without a flag byte has no flags.
        return kind < flags.length ? flags[kind] : 0;
    }

    /** Draws the tiles in view; world x (left edge) and y, the track's top at screen -y. */
    public void paint(int x, int y) {
        if (image == null || tiles == null || tilesPerRow == 0) {
            return;
        }
        int period = columns * TILE;
        int first = (x % period + period) % period / TILE;
        // The first column's left edge, 0 to -13: x 30 gives -2, x -3 gives -11.
        int sx = -((x % TILE + TILE) % TILE);
        // Draws while a column starts inside the view, so a partly shown last column is drawn too.
        for (int c = 0; sx + c * TILE < viewWidth; c++) {
            int col = (first + c) % columns;
            for (int r = 0; r < rows; r++) {
                int kind = tiles[r * columns + col] & 0xFF;
                // Kind 7 with 5 kinds per row is cut from sheet cell (28, 14); 0x14 is TOP | LEFT.
                GMIDlet.graphics.drawRegion(image, kind % tilesPerRow * tileWidth, kind / tilesPerRow * tileWidth,
                        tileWidth, tileWidth, 0, sx + c * TILE, r * TILE - y, 0x14);
            }
        }
    }
}
