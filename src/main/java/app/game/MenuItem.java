package app.game;

import javax.microedition.lcdui.Image;

/**
 * A line of a MenuScreen. Types: 0 item, 2 label, 3 paragraph, 4 image, 7 map node (drawn by the
 * canvas), 10 soft key that also opens its target screen. A text id indexes GameScreen2.texts;
 * -1 takes the text from target, a String. An item with several text ids is a toggle: value picks
 * the text and each activation steps it (the sound toggle {22, 21}: 0 off, 1 on).
 */
public final class MenuItem {

    public int type;
    public int[] textIds;
    public Object target;
    public int action;
    public int value;
    public int y;
    public int height;
    public int style;
    /** A paragraph's lines, set by MenuScreen.layout. */
    String[] lines;

    public MenuItem(int type, int textId) {
        this(type, textId, null);
    }

    public MenuItem(int type, int textId, Object target) {
        this(type, new int[] {textId}, target);
    }

    public MenuItem(int type, int[] textIds, Object target) {
        this.type = type;
        this.textIds = textIds;
        this.target = target;
    }

    public String text() {
        if (textIds != null && textIds.length > 0) {
            // value wraps: the sound toggle {22, 21} with value 3 shows text 21.
            int id = textIds[textIds.length > 1 ? value % textIds.length : 0];
            // A negative id falls through to target as the text.
            if (id >= 0) {
                return GameScreen2.texts[id];
            }
        }
        // null when there is neither, and MenuScreen then draws no text for the item.
        return target instanceof String ? (String) target : null;
    }

    public Image image() {
        return target instanceof Image ? (Image) target : null;
    }

    public int getHeight() {
        // 0 until MenuScreen.layout has run.
        return height;
    }
}
