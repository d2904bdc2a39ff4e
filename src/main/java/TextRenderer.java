import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text for the menus and soft keys from a font picture and its metrics: a glyph count,
 * then per glyph its character, its x in the picture and its width; glyphs are as high as the
 * picture. Characters with no glyph are drawn with the Font passed in. Text is drawn in two
 * layers, an outline at the four neighbouring pixels and the fill, each in its colour or left
 * out when the colour is -1.
 */
public final class TextRenderer {
    private final Image image;
    private final Font font;
    private final int outline;
    private final int fill;
    private final char[] glyphChars;
    private final int[] glyphX;
    private final int[] glyphW;

    public TextRenderer(Image image, DataInputStream metrics, Font font, int outline, int fill) throws IOException {
        this.image = image;
        this.font = font;
        this.outline = outline;
        this.fill = fill;
        int count = metrics.readShort();
        glyphChars = new char[count];
        glyphX = new int[count];
        glyphW = new int[count];
        for (int i = 0; i < count; ++i) {
            glyphChars[i] = metrics.readChar();
            glyphX[i] = metrics.readShort();
            glyphW[i] = metrics.readShort();
        }
    }

    private int glyph(char c) {
        for (int i = 0; i < glyphChars.length; ++i) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int getHeight() {
        return glyphChars.length > 0 ? Math.max(image.getHeight(), font.getHeight()) : font.getHeight();
    }

    /**
     * One text line: the height plus the outline above and below.
     */
    public int lineHeight() {
        return getHeight() + 2;
    }

    public int getStringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            int g = glyph(s.charAt(i));
            width += g >= 0 ? glyphW[g] : font.charWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * Draws s at x, y placed by the MIDP anchor: LEFT, HCENTER or RIGHT across, TOP, BOTTOM or
     * BASELINE (taken as BOTTOM) down.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getStringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getStringWidth(s);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        }
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            drawLine(g, s, x - 1, y, false);
            drawLine(g, s, x + 1, y, false);
            drawLine(g, s, x, y - 1, false);
            drawLine(g, s, x, y + 1, false);
        }
        if (fill != -1) {
            g.setColor(fill);
            drawLine(g, s, x, y, false);
        }
        drawLine(g, s, x, y, true);
    }

    /**
     * Draws either the characters that have no glyph, in the current colour, or the glyphs, which
     * are pictures with their own colours and so are drawn once, over the coloured layers.
     */
    private void drawLine(Graphics g, String s, int x, int y, boolean glyphs) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            int n = glyph(c);
            if (n < 0) {
                if (!glyphs) {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += font.charWidth(c);
            } else {
                if (glyphs) {
                    g.drawRegion(image, glyphX[n], 0, glyphW[n], image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += glyphW[n];
            }
        }
    }
}
