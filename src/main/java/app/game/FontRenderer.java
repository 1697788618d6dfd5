package app.game;

import javax.microedition.lcdui.Font;

/** Draws text in the phone's own fonts: font 0 is the medium bold menu font, any other the small one. */
public final class FontRenderer {

    public static final int COLOR = 0xFFFFFF;

    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };

    public static Font font(int id) {
        // Any id other than 0, negative ones too, picks the small font.
        return FONTS[id == 0 ? 0 : 1];
    }

    public static void drawText(int font, String text, int x, int y, int anchor) {
        if (text != null) {
            GMIDlet.graphics.setFont(font(font));
            // Font and colour are set on every call because graphics is shared with all other
            // drawing.
            GMIDlet.graphics.setColor(COLOR);
            GMIDlet.graphics.drawString(text, x, y, anchor);
        }
    }
}
