package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

/**
 * The framework under GameCanvas: screen, keys, images, texts, fonts, the record store, sound,
 * vibration, softkeys, links and the trial flag.
 */
public abstract class BaseCanvas extends Canvas {

    // Screen and layout.
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;
    public static boolean smallScreen;
    public static int backgroundColor = 0xFFFFFF;
    public static Graphics bufferGraphics;
    private static Image bufferImage;
    public static int frameCount;
    private static boolean softkeyBar = true;
    private String leftLabel;
    private String rightLabel;
    /**
     * x, y, width and height, in that order. This is one slot, so a second saveClip before
     * restoreClip loses the first clip.
     */
    private static int[] savedClip = new int[4];

    // Images. Each archive is a run of entries, each an int byte count followed by that many
    // bytes of PNG; a count of 0 is an unused entry. There is no header, so entry i is found by
    // skipping i entries.
    public static Image[] menuImages = new Image[40];
    public static Image[] hudImages = new Image[14];
    public static Image[] cutsceneImages = new Image[20];
    public static Image[] iconImages = new Image[13];
    public static Image[] bookImages = new Image[3];
    public static Image splashImage;

    // Texts of the current language.
    public static int languageIndex;
    public static int languageCount;
    public static String[] languageNames;
    private static String[] languageFiles;
    public static String[] texts;
    public static String[] softkeyLabels;
    public static String[] helpPages;
    public static String[] helpTopics;
    public static String[] controlsPage;
    public static String[] creditLines;
    public static String[] displayedLines;
    public static int textCursor;
    public static String infoText;
    public static String demoText;
    public static String[] rewardNames;
    public static String[] narrationTexts;
    public static String[] dialogueTexts;
    public static String[] hintTexts;
    public static String[] wordTexts;
    public static String[][] wordTitles;
    public static String[][] wordDescriptions;
    public static String[][] collectionTitles;
    public static String[][] collectionTexts;
    public static String[][] extraTitles;
    public static String[][] extraTexts;
    public static TextFormat[] fonts;
    public static int fontIndex;
    private static int textColor = 0xFFFFFF;

    // Keys: indexes 0-9 digits, 10 '*', 11 '#', 12-15 up/down/left/right, 16 fire, 17 left soft
    // key, 18 right soft key (and clear). The key events set the latches; pollInput turns them
    // into this frame's sets.
    private static final Object keyLock = new Object();
    /**
     * Bits stay set while the key is physically down. keysHit and keysUp collect presses and
     * releases until the next pollInput.
     */
    private static int keysDown;
    private static int keysHit;
    private static int keysUp;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    public static boolean[] debugKeys = new boolean[8];

    // Record store: 1 language, 2 sound, 3 vibration, 4 profiles, 6 trial play time.
    private static final String STORE_NAME = "a_save";
    /**
     * Null while the store is closed; openStore and closeStore keep to this.
     */
    private static RecordStore store;

    // Sound and vibration.
    public int soundSetting;
    public boolean vibrationOn;
    public Menu soundPlayer;
    public static int currentTrack;

    // Trial, links and flags. The trial stays on in the shipped program.
    public static boolean trialMode = true;
    public static boolean unlockAll = false;
    public static boolean firstLaunch;
    public static String extraLinkUrl;
    public static String demoLinkUrl;

    protected BaseCanvas() {
        // The canvas covers the softkey area too, so the labels there are drawn by drawSoftkeys,
        // not by the phone.
        setFullScreenMode(true);
    }

    public abstract void render(Graphics g);

    /**
     * Draws the frame through render, then the softkey labels while menus show, into the back
     * buffer when there is one.
     */
    protected void paint(Graphics g) {
        try {
            // Without platform double buffering, the frame is built off screen and copied in one
            // step, so no half-drawn frame shows.
            Graphics target = bufferGraphics != null ? bufferGraphics : g;
            render(target);
            if (GameCanvas.isOverlayVisible()) {
                drawSoftkeys(target);
            }
            if (bufferImage != null) {
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable e) {
        }
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the softkey labels set by setSoftkeys, each on a dark plate in its bottom corner.
     */
    public void drawSoftkeys(Graphics g) {
        if (!softkeyBar) {
            return;
        }
        // render may leave a narrowed clip, and the plates sit at the screen's bottom edge.
        g.setClip(0, 0, screenWidth, screenHeight);
        // The font and colour are shared static state, so after this the caller draws in font 0
        // and normal colour.
        setFont(0);
        setHighlight(0);
        drawSoftkey(g, leftLabel, false);
        drawSoftkey(g, rightLabel, true);
    }

    private static void drawSoftkey(Graphics g, String label, boolean right) {
        if (label == null) {
            return;
        }
        // The width includes 4 px of margin on each side. For example, a 30 px label gets a 38 px
        // plate, at x = screenWidth - 38 on the right.
        int w = stringWidth(label) + 8;
        int x = right ? screenWidth - w : 0;
        g.setColor(0x203060);
        g.fillRect(x, screenHeight - 16, w, 16);
        drawString(g, label, x + 4, screenHeight - 8, Graphics.LEFT | Graphics.VCENTER);
    }

    public void setSoftkeys(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /** Small screens: play uses the whole view and hides the softkey labels. */
    public static void enterGameLayout() {
        softkeyBar = false;
    }

    /** Small screens: menus show the softkey labels. */
    public static void enterMenuLayout() {
        softkeyBar = true;
    }

    public static int rgb(int r, int g, int b) {
        // Each part must be 0-255, or it spills into its neighbour. For example, rgb(0x20, 0x30,
        // 0x60) = 0x203060.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Sets up the fonts, a back buffer on screens that do not double-buffer, and the links from
     * the app properties Info-URL and Demo-URL.
     */
    public void initResources() {
        fonts = new TextFormat[] {new TextFormat(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
                new TextFormat(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL))};
        // screenWidth and screenHeight must be set before this call, because the buffer is sized
        // once here.
        if (!isDoubleBuffered()) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        extraLinkUrl = appProperty("Info-URL");
        demoLinkUrl = appProperty("Demo-URL");
    }

    private static String appProperty(String key) {
        String value = WrapperMIDlet.getInstance().handleGetAppProperty(key);
        // A blank value counts as absent, so callers only need to test for null.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 10;
        case KEY_POUND:
            return 11;
        // The negative codes are device soft key and clear codes. They are tested before
        // getGameAction, so a soft key that a device also maps to a game action still counts as a
        // soft key.
        case -6:
        case -21:
            return 17;
        case -7:
        case -22:
        case -8:
            return 18;
        default:
            break;
        }
        try {
            // getGameAction throws for a code that is not a key; that case falls through to -1.
            switch (getGameAction(keyCode)) {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case FIRE:
                return 16;
            default:
                break;
            }
        } catch (Exception e) {
        }
        // -1 means unmapped, and the key events ignore it. All real indexes are at most 18, so
        // they fit the int bit sets.
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            // The key events run on the event thread, while pollInput runs on the game loop.
            synchronized (keyLock) {
                keysDown |= 1 << index;
                keysHit |= 1 << index;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            synchronized (keyLock) {
                keysDown &= ~(1 << index);
                keysUp |= 1 << index;
            }
        }
    }

    /**
     * Takes this frame's keys: pressed and released since the last poll, and held (down now, or
     * pressed and let go within the frame).
     */
    public void pollInput() {
        synchronized (keyLock) {
            pressedKeys = keysHit;
            // Held includes this frame's hits, so a tap shorter than one frame still counts as
            // held once.
            heldKeys = keysDown | keysHit;
            releasedKeys = keysUp;
            // keysDown is kept, since it tracks the key's physical state.
            keysHit = 0;
            keysUp = 0;
        }
    }

    /** Forgets every key, held ones too, until they are pressed again. */
    public static void clearKeys() {
        synchronized (keyLock) {
            keysDown = 0;
            keysHit = 0;
            keysUp = 0;
            pressedKeys = 0;
            heldKeys = 0;
            releasedKeys = 0;
        }
    }

    public static boolean isKeyPressed(int n) {
        return (pressedKeys & (1 << n)) != 0;
    }

    public static boolean isKeyHeld(int n) {
        return (heldKeys & (1 << n)) != 0;
    }

    public static boolean isKeyReleased(int n) {
        return (releasedKeys & (1 << n)) != 0;
    }

    public int getPressedKeys() {
        return pressedKeys;
    }

    public boolean firePressed() {
        // The digit keys 5, 2, 8, 4 and 6 stand in for fire and the four directions.
        return isKeyPressed(16) || isKeyPressed(5);
    }

    public boolean confirmPressed() {
        return isKeyPressed(17);
    }

    public boolean backPressed() {
        return isKeyPressed(18);
    }

    public boolean upPressed() {
        return isKeyPressed(12) || isKeyPressed(2);
    }

    public boolean downPressed() {
        return isKeyPressed(13) || isKeyPressed(8);
    }

    public boolean leftPressed() {
        return isKeyPressed(14) || isKeyPressed(4);
    }

    public boolean rightPressed() {
        return isKeyPressed(15) || isKeyPressed(6);
    }

    public boolean upHeld() {
        return isKeyHeld(12) || isKeyHeld(2);
    }

    public boolean downHeld() {
        return isKeyHeld(13) || isKeyHeld(8);
    }

    public boolean leftHeld() {
        return isKeyHeld(14) || isKeyHeld(4);
    }

    public boolean rightHeld() {
        return isKeyHeld(15) || isKeyHeld(6);
    }

    /** One PNG from the resource folder, or null when it is missing or bad. */
    public static Image loadImage(String name) {
        InputStream in = null;
        try {
            in = ApeEscape.openResource(name);
            return Image.createImage(in);
        } catch (Throwable e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Fills the empty slots of images from the archive file; slots already loaded are kept. */
    public void loadImages(Image[] images, String file, boolean unused) {
        int i = 0;
        // When every slot is filled, the file is never opened.
        while (i < images.length && images[i] != null) {
            i++;
        }
        if (i == images.length) {
            return;
        }
        DataInputStream in = null;
        try {
            in = openResource(file);
            // The walk goes through the archive in order. Loaded slots are skipped by their byte
            // count. An unused entry stays null, so it is read again on the next call. A failure
            // ends the walk, and slots filled so far stay.
            for (i = 0; i < images.length; i++) {
                if (images[i] == null) {
                    images[i] = readImage(in);
                } else {
                    in.skipBytes(in.readInt());
                }
            }
        } catch (Throwable e) {
        }
        closeStream(in);
    }

    /** Loads entry index of the archive file into images[index], unless it is loaded already. */
    public void loadImageAt(Image[] images, int index, String file) {
        if (images[index] != null) {
            return;
        }
        DataInputStream in = null;
        try {
            in = openResource(file);
            // Reaching entry index means reading index byte counts first, so later entries cost
            // more to reach.
            for (int i = 0; i < index; i++) {
                in.skipBytes(in.readInt());
            }
            images[index] = readImage(in);
        } catch (Throwable e) {
        }
        closeStream(in);
    }

    public static void releaseImage(Image[] images, int index) {
        images[index] = null;
    }

    public static void releaseImages(Image[] images) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /** Reads the archive entry at the stream's position: null for an unused entry. */
    public static Image readImage(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A count of 0 takes no further bytes, so the next entry starts right after it.
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return Image.createImage(data, 0, length);
    }

    public DataInputStream openResource(String name) throws IOException {
        InputStream in = ApeEscape.openResource(name);
        if (in == null) {
            // A missing resource becomes an IOException, so the callers' catch covers it too.
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    public static void closeStream(DataInputStream in) {
        close(in);
    }

    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the language list /lang.txt, one language a line: its text file name (without
     * ".txt"), a space, and its name as shown. Without the list, English from /en.txt.
     */
    public static void loadTexts() {
        // Only section "" is used, so a line starting with "#" drops the lines after it. A missing
        // file also gives null here.
        Vector lines = (Vector) readSections("/lang.txt").get("");
        if (lines == null || lines.size() == 0) {
            lines = new Vector();
            lines.addElement("en English");
        }
        languageCount = lines.size();
        languageFiles = new String[languageCount];
        languageNames = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            // For example, "fr Français" loads /fr.txt and shows "Français". A line without a
            // space serves as both file and name.
            languageFiles[i] = space < 0 ? line : line.substring(0, space);
            languageNames[i] = space < 0 ? line : line.substring(space + 1);
        }
    }

    /**
     * Reads a UTF-8 text file into sections. A line "#name" starts section name; every other line
     * is one entry of the current section (the first lines, before any "#", form section "").
     * In an entry, "|" breaks the line.
     */
    private static Hashtable readSections(String file) {
        Hashtable sections = new Hashtable();
        InputStream in = null;
        try {
            in = ApeEscape.openResource(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // Decoding is done after all bytes are in, so a multi-byte character split across two
            // reads still decodes whole.
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector section = new Vector();
            sections.put("", section);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // A trailing '\r' is dropped, so files with CRLF line ends parse the same.
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                if (line.startsWith("#")) {
                    section = new Vector();
                    // A repeated heading replaces the earlier section and its entries.
                    sections.put(line.substring(1).trim(), section);
                } else {
                    section.addElement(line);
                }
                // A final '\n' adds no empty entry, because the loop stops at the end of the text.
                // Empty lines in the middle are entries "".
                start = end + 1;
            }
        } catch (Throwable e) {
        }
        close(in);
        return sections;
    }

    private static String[] table(Hashtable sections, String name) {
        Vector lines = (Vector) sections.get(name);
        // A missing section gives an empty array, never null.
        String[] out = new String[lines == null ? 0 : lines.size()];
        if (lines != null) {
            lines.copyInto(out);
        }
        return out;
    }

    private static String joined(Hashtable sections, String name) {
        String[] lines = table(sections, name);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The lines are joined with "|" so that wrapText breaks them apart again.
            out.append(i > 0 ? "|" : "").append(lines[i]);
        }
        return out.toString();
    }

    /**
     * Splits "title|text" entries: titles[i] and bodies[i] become their lines wrapped to width;
     * flat, when given, gets title and text in turns.
     */
    private void splitEntries(String[] entries, String[][] titles, String[][] bodies, String[] flat, int width) {
        for (int i = 0; i < entries.length; i++) {
            int bar = entries[i].indexOf('|');
            String title = bar < 0 ? entries[i] : entries[i].substring(0, bar);
            // An entry without "|" is all title, and its body wraps to one empty line.
            String body = bar < 0 ? "" : entries[i].substring(bar + 1);
            titles[i] = wrapText(width, title);
            bodies[i] = wrapText(width, body);
            if (flat != null) {
                // flat must hold 2 * entries.length strings.
                flat[2 * i] = title;
                flat[2 * i + 1] = body;
            }
        }
    }

    /**
     * Loads every text table of language lang (clamped to the languages there are), keeps the
     * choice in record 1, and has GameCanvas rebuild its help pages.
     */
    public void setLanguage(int lang) {
        try {
            // For example, lang 5 with 3 languages gives 2, and any negative value gives 0.
            languageIndex = Math.max(0, Math.min(lang, languageCount - 1));
            Hashtable sections = readSections("/" + languageFiles[languageIndex] + ".txt");
            texts = table(sections, "texts");
            softkeyLabels = table(sections, "softkeys");
            helpPages = table(sections, "help");
            helpTopics = table(sections, "topics");
            creditLines = table(sections, "credits");
            infoText = joined(sections, "info");
            demoText = joined(sections, "demo");
            rewardNames = table(sections, "rewards");
            narrationTexts = table(sections, "narration");
            dialogueTexts = table(sections, "dialogue");
            hintTexts = table(sections, "hints");
            // Wrapping measures in the current font, so the tables below are wrapped in the body
            // font.
            setFont(0);
            String[] entries = table(sections, "words");
            wordTexts = new String[2 * entries.length];
            wordTitles = new String[entries.length][];
            wordDescriptions = new String[entries.length][];
            splitEntries(entries, wordTitles, wordDescriptions, wordTexts, 72);
            entries = table(sections, "collection");
            collectionTitles = new String[entries.length][];
            collectionTexts = new String[entries.length][];
            splitEntries(entries, collectionTitles, collectionTexts, null, 72);
            entries = table(sections, "extras");
            extraTitles = new String[entries.length][];
            extraTexts = new String[entries.length][];
            splitEntries(entries, extraTitles, extraTexts, null, 72);
            GameCanvas.itemOffsets = null;
            // This is written last, so the choice is stored only when every table loaded without
            // throwing.
            writeInt(1, languageIndex);
        } catch (Throwable e) {
        }
    }

    /**
     * Word-wraps text to widthPx in the current font. "|" always breaks the line, so "||" leaves
     * an empty line. A word wider than the width keeps a line of its own.
     */
    public String[] wrapText(int widthPx, String text) {
        Vector lines = new Vector();
        Font font = fonts[fontIndex].font;
        String rest = text == null ? "" : text;
        while (true) {
            int bar = rest.indexOf('|');
            String part = bar < 0 ? rest : rest.substring(0, bar);
            String line = "";
            int start = 0;
            // "<=" lets the text after the last space through, and makes an empty part give one
            // empty line.
            while (start <= part.length()) {
                int space = part.indexOf(' ', start);
                if (space < 0) {
                    space = part.length();
                }
                String word = part.substring(start, space);
                String longer = line.length() == 0 ? word : line + " " + word;
                // Breaking waits for a non-empty line, so a first word wider than widthPx still
                // goes in alone.
                if (line.length() > 0 && font.stringWidth(longer) > widthPx) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                start = space + 1;
            }
            lines.addElement(line);
            if (bar < 0) {
                break;
            }
            rest = rest.substring(bar + 1);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** 0 = body font, 1 = title font. */
    public static void setFont(int index) {
        fontIndex = index;
    }

    /** 0 = normal text colour, 1 = the colour of the selected row and of headings. */
    public static void setHighlight(int on) {
        // Only 1 selects the highlight; every other value gives normal colour.
        textColor = on == 1 ? 0xFFCC33 : 0xFFFFFF;
    }

    /**
     * Draws s in the current font and colour. The anchor is applied here, so combinations that
     * Graphics refuses work too: VCENTER centres vertically, and with no vertical bit the y is
     * the baseline; LEFT wins over HCENTER.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        Font font = fonts[fontIndex].font;
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= font.stringWidth(s) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= font.stringWidth(s);
            }
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // The text is centred on its full font height. For example, a 14 px font moves y up 7.
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.TOP) == 0) {
            // With no vertical bit, y is the baseline. Graphics always gets TOP | LEFT here, which
            // it accepts.
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        // The font and colour stay set on g after the call.
        g.setColor(textColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String s) {
        return s == null ? 0 : fonts[fontIndex].font.stringWidth(s);
    }

    public static int lineHeight() {
        return fonts[fontIndex].font.getHeight();
    }

    public static int textHeight() {
        return fonts[fontIndex].font.getBaselinePosition();
    }

    /** Draws img at the anchor; a missing image draws nothing. */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        drawImage(g, img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void saveClip(Graphics g) {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    public static void clipRect(Graphics g, int x, int y, int w, int h) {
        // This only narrows the current clip; restoreClip brings back the saved one.
        g.clipRect(x, y, w, h);
    }

    /** True while the game's record store does not exist yet. */
    public static boolean isFirstLaunch() {
        // The list is null when the program has no stores at all.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (STORE_NAME.equals(names[i])) {
                return false;
            }
        }
        return true;
    }

    public static void openStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
    }

    public static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }

    /** Adds count empty records. */
    public static void createRecords(int count) throws RecordStoreException {
        for (int i = 0; i < count; i++) {
            // Record ids start at 1 in a new store, so createRecords(6) there makes ids 1-6.
            store.addRecord(null, 0, 0);
        }
    }

    /** Record r; it throws when the record is empty. The store is opened for the call if closed. */
    public static byte[] readRecord(int r) throws RecordStoreException {
        // A store that was closed is opened just for this call and closed again. A store that was
        // open stays open.
        boolean wasOpen = store != null;
        openStore();
        try {
            byte[] data = store.getRecord(r);
            // A record added with no data reads as null. Here that counts as never written.
            if (data == null || data.length == 0) {
                throw new RecordStoreException("empty record " + r);
            }
            return data;
        } finally {
            if (!wasOpen) {
                closeStore();
            }
        }
    }

    /** Writes record r, adding empty records up to r if the store has fewer. */
    public static void writeRecord(int r, byte[] data) throws RecordStoreException {
        boolean wasOpen = store != null;
        openStore();
        try {
            // For example, with next id 3 and r = 6, records 3, 4, 5 and 6 are added, and then 6
            // is set.
            while (store.getNextRecordID() <= r) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(r, data, 0, data.length);
        } finally {
            if (!wasOpen) {
                closeStore();
            }
        }
    }

    public static int readInt(int r) throws RecordStoreException {
        byte[] b = readRecord(r);
        // The four bytes are read big-endian. A record shorter than four bytes throws
        // ArrayIndexOutOfBoundsException, which readSetting also turns into 0.
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | (b[3] & 255);
    }

    public static void writeInt(int r, int value) throws RecordStoreException {
        // For example, 258 is stored as {0, 0, 1, 2}.
        writeRecord(r, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static boolean readBoolean(int r) throws RecordStoreException {
        // Only the first byte counts.
        return readRecord(r)[0] != 0;
    }

    public static void writeBoolean(int r, boolean value) throws RecordStoreException {
        writeRecord(r, new byte[] {(byte) (value ? 1 : 0)});
    }

    /** An int setting, 0 when it was never written. */
    public static int readSetting(int r) {
        try {
            return readInt(r);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes sound (2), vibration (3) and language (1). */
    public void saveSettings() {
        try {
            // Opening once lets the three writes share one open store; it is closed afterwards
            // even when a write fails.
            openStore();
            writeInt(2, soundSetting);
            writeBoolean(3, vibrationOn);
            writeInt(1, languageIndex);
        } catch (Exception e) {
        }
        closeStore();
    }

    /** Turns sound on or off; with apply, the menu music stops or starts at once. */
    public void toggleSound(boolean apply) {
        // Any nonzero setting turns into 0, and 0 turns into 1.
        soundSetting = soundSetting == 0 ? 1 : 0;
        if (apply) {
            if (soundSetting == 0) {
                stopMusic();
            } else if (soundPlayer != null) {
                soundPlayer.play(currentTrack);
            }
        }
    }

    /** Turns vibration on or off; with apply, turning it on gives a short buzz. */
    public void toggleVibration(boolean apply) {
        vibrationOn = !vibrationOn;
        if (apply && vibrationOn && ApeEscape.display != null) {
            // The buzz lasts 200 ms.
            ApeEscape.display.vibrate(200);
        }
    }

    public void stopMusic() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /** The game is hidden: the music stops. */
    public void handleHide() {
        try {
            stopMusic();
        } catch (Throwable e) {
        }
    }

    /** -1: not bought, so the demo page shows; 0: bought. Only trialMode decides. */
    public static int demoStatus() {
        return trialMode ? -1 : 0;
    }

    /** Opens url on the phone; a phone that needs the program closed first gets it closed. */
    public void openUrl(String url) {
        try {
            if (WrapperMIDlet.getInstance().handlePlatformRequest(url)) {
                quit();
            }
        } catch (Throwable e) {
        }
    }

    /** Stops the music, ends the game loop and closes the program. */
    public void quit() {
        stopMusic();
        // The flag is set before the program is destroyed, so the game loop stops.
        GameCanvas.exitFlag = 1;
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    /** Called from destroyApp: stops the music, saves the settings and ends the game loop. */
    public void shutdown() {
        stopMusic();
        saveSettings();
        GameCanvas.exitFlag = 1;
    }
}
