package game;

import javax.microedition.lcdui.Font;

/**
 * A font of the game's text, and the token replacement used for cutscene texts. BaseCanvas keeps
 * one per font id (0 body, 1 title) in its fonts table.
 */
public final class TextFormat {

    public final Font font;

    public TextFormat(Font font) {
        this.font = font;
    }

    /**
     * Returns text cut so that it fits maxWidth pixels in this font, ending in ".." when it had
     * to be cut.
     */
    public String truncate(String text, int maxWidth) {
        // A null text is returned as is, and text that already fits gets no "..".
        if (text == null || font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time; when even ".." alone is too wide, the result is just
        // "..".
        while (end > 0 && font.stringWidth(text.substring(0, end) + "..") > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "..";
    }

    /**
     * Replaces every occurrence of token in source. A null replacement counts as empty text.
     */
    public static String replace(String token, String replacement, String source) {
        // An empty token would match at the same index forever, so source is returned unchanged.
        if (source == null || token == null || token.length() == 0) {
            return source;
        }
        if (replacement == null) {
            replacement = "";
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while ((found = source.indexOf(token, start)) >= 0) {
            out.append(source.substring(start, found)).append(replacement);
            // The search goes on after the match, so inserted text is never searched: "a" to "aa"
            // in "aa" gives "aaaa".
            start = found + token.length();
        }
        return out.append(source.substring(start)).toString();
    }
}
