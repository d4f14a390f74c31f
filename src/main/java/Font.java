import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's bitmap font. The glyph sheet holds the characters 32 to 127 in 6 rows of 16 equal
 * cells, so every character is one cell wide.
 */
public final class Font {

    private Image glyphs;
    private int cellWidth;
    public int lineHeight;

    public Font(String name) {
        glyphs = App.loadImage(name + ".png");
        // Integer division drops any remainder, so a sheet 96 pixels wide gives 6-pixel cells. The
        // glyph grid must fill the sheet exactly.
        cellWidth = glyphs.getWidth() / 16;
        lineHeight = glyphs.getHeight() / 6;
    }

    public final int stringWidth(String s) {
        // Every character counts, including those drawText skips, because drawText still advances
        // x for them.
        return s.length() * cellWidth;
    }

    /**
     * Draws the text with its top-left corner at x, y. Characters outside 32 to 127 are skipped.
     */
    public final void drawText(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) - 32;
            if (c >= 0 && c < 96) {
                // The clip shows one cell, and the whole sheet is shifted so that glyph c's cell
                // lands at x, y. For example, 'A' is 65, so c is 33: the sheet moves left by 1
                // cell and up by 2 rows.
                g.setClip(x, y, cellWidth, lineHeight);
                g.drawImage(glyphs, x - (c % 16) * cellWidth, y - (c / 16) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            // This advances even for skipped characters, which keeps drawn widths equal to
            // stringWidth.
            x += cellWidth;
        }
        // The full-screen clip is restored so that later drawing is not limited to the last glyph.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Breaks the text at each newline and between words so that each line fits the width. A word
     * wider than the width gets a line of its own.
     */
    public final String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            String paragraph = text.substring(start, end);
            int pos = 0;
            while (pos < paragraph.length()) {
                int space = paragraph.indexOf(' ', pos);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // Without the length check, a word wider than the width would first push out an
                // empty line.
                if (line.length() > 0 && stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Only one space is skipped, so two spaces in a row give an empty word, which is
                // kept as an extra space.
                pos = space + 1;
            }
            // Each paragraph adds at least one line, so "\n\n" gives an empty line. A trailing
            // newline adds none because the outer loop ends at the text's length, and empty text
            // gives an empty array.
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Drops the glyph sheet so that its memory can be reclaimed.
     */
    public final void release() {
        glyphs = null;
    }
}
