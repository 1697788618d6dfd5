package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, dialog or text page of the racing game. Items are laid out from the top in one column,
 * aligned by alignment (with HCENTER, x 0 is the middle of the screen). Up and down move the
 * selection over the items of type 0 and 7, or scroll a page that has none; fire activates the
 * selected item (on a screen with flag 4, the left soft key); the soft keys activate theirs.
 * Items that fit are centred in the room between topOffset and the soft keys.
 */
public final class MenuScreen {

    public static GameScreen2 canvas;

    public int id;
    public int flags;
    public int alignment;
    public int topOffset;
    public int lineHeight;
    public int width;
    public int height;
    public int margin;
    public int selectedIndex = -1;
    public MenuItem selectedItem;
    public Vector items = new Vector();
    public MenuItem leftSoftKey;
    public MenuItem rightSoftKey;
    public MenuItem leftItem;
    public MenuItem rightItem;

    private int scroll;
    private int contentHeight;
    private int top;

    /**
     * lineHeight is font 0's height plus 4 pixels; font is not read.
     */
    public MenuScreen(int width, int height, MenuItem font, MenuItem title) {
        this.width = width;
        this.height = height;
        this.lineHeight = FontRenderer.font(0).getHeight() + 4;
        if (title != null) {
            // The title becomes the first item; it is selectable only if its type is 0 or 7.
            items.addElement(title);
        }
    }

    /** A paragraph wrapped to the width; spaced adds half a line after it. */
    public MenuItem addText(int type, String text, boolean spaced) {
        MenuItem item = new MenuItem(type, -1, text);
        item.style = spaced ? 1 : 0;
        items.addElement(item);
        return item;
    }

    public MenuItem addLabel(int type, int textId, String text) {
        MenuItem item = new MenuItem(type, textId, text);
        items.addElement(item);
        return item;
    }

    public MenuItem addItem(MenuItem item, int action) {
        item.action = action;
        items.addElement(item);
        return item;
    }

    public MenuItem addImage(int type, Image image, boolean spaced) {
        MenuItem item = new MenuItem(type, -1, image);
        items.addElement(item);
        return item;
    }

    /** Breaks text at spaces and line breaks into lines no wider than width in the given font. */
    public static String[] splitText(String text, int width, int font) {
        Font f = FontRenderer.font(font);
        Vector lines = new Vector();
        int start = 0;
        // A null or empty text gives no lines.
        while (text != null && start < text.length()) {
            int end = start;
            int next = text.length();
            // i runs one past the end, where a space is assumed, so the last word is measured too.
            for (int i = start; i <= text.length(); i++) {
                boolean last = i == text.length();
                char c = last ? ' ' : text.charAt(i);
                if (c == ' ' || c == '\n') {
                    // A word that makes the line too wide ends it at the last break; end > start
                    // keeps a single word wider than width whole on a line of its own.
                    if (end > start && f.substringWidth(text, start, i - start) > width) {
                        // end + 1 skips the space the line broke at.
                        next = end + 1;
                        break;
                    }
                    end = i;
                    if (c == '\n' || last) {
                        // A line break always ends the line, so two in a row give an empty line.
                        next = i + 1;
                        break;
                    }
                }
            }
            lines.addElement(text.substring(start, end));
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean selectable(MenuItem item) {
        return item.type == 0 || item.type == 7;
    }

    /** Places the items one under the other and selects the first item if none is selected. */
    public void layout() {
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            Image image = item.image();
            if (item.type == 7) {
                // A map node takes no room; the canvas draws it.
                item.height = 0;
            } else if (image != null) {
                item.height = image.getHeight() + 4;
            } else if (item.type == 3) {
                // Leaves 5 pixels on each side of the text.
                item.lines = splitText(item.text(), width - 10, 0);
                // Example: lineHeight 20 and 3 lines give 60, or 70 when spaced.
                item.height = item.lines.length * lineHeight + (item.style == 1 ? lineHeight >> 1 : 0);
            } else {
                item.height = lineHeight;
            }
            item.y = y;
            y += item.height;
        }
        contentHeight = y;
        // Content that fits is centred: visibleHeight 200 and contentHeight 120 put top 40 below
        // firstLine; taller content starts at firstLine and scrolls.
        top = contentHeight > 0 ? firstLine() + Math.max(0, (visibleHeight() - contentHeight) >> 1) : firstLine();
        show();
    }

    /** Makes the screen ready to be shown, keeping its selection. */
    public void show() {
        // A selection still among the items is kept, so a screen shown again stays where it was.
        if (selectedItem == null || !items.contains(selectedItem)) {
            selectedItem = null;
            selectedIndex = -1;
            select(1);
        }
    }

    /** Selects the next item of type 0 or 7 in the step's direction, wrapping around. */
    private boolean select(int step) {
        int n = items.size();
        int i = selectedIndex;
        // At most n tries, so a screen with nothing to select returns false instead of looping.
        for (int k = 0; k < n; k++) {
            // From no selection it starts at the first or last item; adding n keeps the index
            // non-negative when stepping back from 0.
            i = i < 0 ? (step > 0 ? 0 : n - 1) : (i + step + n) % n;
            MenuItem item = (MenuItem) items.elementAt(i);
            if (selectable(item)) {
                selectedIndex = i;
                selectedItem = item;
                return true;
            }
        }
        return false;
    }

    /** Moves the selection; a page with nothing to select scrolls instead. */
    private void move(int step) {
        if (!select(step)) {
            // Clamped to 0 .. contentHeight - visibleHeight; content that fits never scrolls, as
            // the max then wins.
            scroll = Math.max(0, Math.min(scroll + step * lineHeight, contentHeight - visibleHeight()));
        }
    }

    private int visibleHeight() {
        // The room below firstLine, less the soft key row of lineHeight + 4.
        return height - firstLine() - lineHeight - 4;
    }

    /** Where items start: below topOffset, and in demo mode below the DEMO mark along the top. */
    private int firstLine() {
        return Math.max(topOffset, markHeight());
    }

    private int markHeight() {
        return GameScreen2.demoMode ? lineHeight : 0;
    }

    public void paint(Graphics g) {
        if (selectedItem != null) {
            // Scrolls the selected item fully into view; the top check comes second, so an item
            // taller than the view shows its top.
            if (selectedItem.y - scroll + selectedItem.height > visibleHeight()) {
                scroll = selectedItem.y + selectedItem.height - visibleHeight();
            }
            if (selectedItem.y < scroll) {
                scroll = selectedItem.y;
            }
        }
        int tx = (alignment & Graphics.HCENTER) != 0 ? width >> 1 : margin + 5;
        int ty = top - scroll;
        g.translate(tx, ty);
        // Items stay clear of the soft keys and of the DEMO mark.
        int clip = height - lineHeight - 4 - markHeight();
        // The clip is in translated coordinates, so its corner is screen x 0, y markHeight.
        g.setClip(-tx, markHeight() - ty, width, clip);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            canvas.drawSelection(g, alignment, this, item, item == selectedItem);
            // Set again so every item is drawn with the same clip whatever drawSelection leaves.
            g.setClip(-tx, markHeight() - ty, width, clip);
            g.setFont(FontRenderer.font(0));
            g.setColor(item == selectedItem ? 0xFFFF00 : FontRenderer.COLOR);
            Image image = item.image();
            if (image != null) {
                g.drawImage(image, 0, item.y, alignment);
            } else if (item.lines != null && item.type == 3) {
                for (int j = 0; j < item.lines.length; j++) {
                    g.drawString(item.lines[j], 0, item.y + j * lineHeight, alignment);
                }
            } else if (item.type != 7 && item.text() != null) {
                g.drawString(item.text(), 0, item.y, alignment);
            }
        }
        g.translate(-tx, -ty);
        // The soft keys sit below the item clip, so the whole screen is opened again.
        g.setClip(0, 0, width, height);
        paintSoftKey(g, leftSoftKey, 2, Graphics.LEFT | Graphics.BOTTOM);
        paintSoftKey(g, rightSoftKey, width - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void paintSoftKey(Graphics g, MenuItem key, int x, int anchor) {
        if (key != null) {
            g.setFont(FontRenderer.font(0));
            g.setColor(FontRenderer.COLOR);
            if (key.image() != null) {
                g.drawImage(key.image(), x, height - 2, anchor);
            } else if (key.text() != null) {
                g.drawString(key.text(), x, height - 2, anchor);
            }
        }
    }

    public void handleKey(int key) {
        // 53, 50 and 56 are the keys 5, 2 and 8, beside the phone's soft, fire and arrow key
        // codes.
        if (key == -6) {
            activate(leftSoftKey);
        } else if (key == -7) {
            activate(rightSoftKey);
        } else if (key == -5 || key == 53) {
            activate((flags & 4) != 0 ? leftSoftKey : selectedItem);
        } else if (key == -1 || key == 50) {
            move(-1);
        } else if (key == -2 || key == 56) {
            move(1);
        }
    }

    private void activate(MenuItem item) {
        if (item == null) {
            return;
        }
        if (item.textIds != null && item.textIds.length > 1) {
            // The toggle steps before handleAction, which so sees the new value.
            item.value = (item.value + 1) % item.textIds.length;
        }
        canvas.handleAction(item, this);
        // The target opens only after the action has run.
        if (item.type == 10 && item.target instanceof MenuScreen) {
            canvas.setScreen((MenuScreen) item.target);
        }
    }
}
