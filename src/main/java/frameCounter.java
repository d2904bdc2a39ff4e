import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel behind every screen: a menu of buttons and toggles (layout kind 0), a text page
 * (kind 1) or a popup box (kind 2), with a title, an optional header sprite, rows of text and
 * pictures wrapped to the laid-out width, and the soft keys it publishes when it becomes current.
 * Keys '2' and '8' (and the arrows) move the focus over the selectable rows, or scroll a long page;
 * '5' or the Select soft key activates the focused row. tick hands back what happened: {1,
 * command} for an activated row, {0, item} for any other soft key item.
 */
public class frameCounter {
    /**
     * Counts the panel ticks of all panels; the play field's debug line shows it.
     */
    public static int frameCount;
    /**
     * Decorations: A and B flank the focused row and play once whenever the focus moves, C and D
     * mark that a page scrolls up or down, E and F flank the title.
     */
    public static Sprite labelA;
    public static Sprite labelB;
    public static Sprite labelC;
    public static Sprite labelD;
    public static Sprite labelE;
    public static Sprite labelF;
    /**
     * Backgrounds: none, for panels painted over another screen; white, for the splash prompt;
     * and, for every other panel, the standard background of fillBackground.
     */
    public static final int defaultBackground = 0;
    public static final int splashBackground = 1;
    private static final int standardBackground = 2;
    private static final int PAGE_COLOR = 0xc8e6fa;
    private static final int FOCUS_COLOR = 0x3080c0;
    private static final int MARGIN = 4;
    private static TextRenderer titleFont;
    private static TextRenderer bodyFont;
    public int background = standardBackground;
    /**
     * The focused row, or -1 when no row can be selected.
     */
    public int selectedIndex = -1;
    /**
     * While '2' or '8' is held on a page, it scrolls on by one line every repeatDelay ms.
     */
    public int repeatDelay;
    /**
     * Where the body starts below the title, after layout.
     */
    public int contentY;
    private int kind;
    private int style;
    private String title;
    private Sprite header;
    private int[] rowKinds;
    private String[] rowTexts;
    private Image[][] rowImages;
    private Sprite[] rowIcons;
    private int[] rowCommands;
    private String[][] rowValues;
    private int[] rowValue;
    private boolean[] rowLocked;
    private String[][] rowLines;
    private int[] rowTops;
    private int[] rowHeights;
    private int leftItem;
    private int rightItem;
    private int width;
    private int height;
    private int bodyHeight;
    private int scroll;
    private int heldStep;
    private int heldTime;
    private int[] result;

    private static final int TEXT = 1;
    private static final int BUTTON = 2;
    private static final int TOGGLE = 3;

    public static void setFonts(TextRenderer header, TextRenderer footer) {
        titleFont = header;
        bodyFont = footer;
    }

    public static void fillBackground(Graphics g) {
        g.setColor(PAGE_COLOR);
        g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Starts the panel afresh: no rows, no title and no soft keys.
     */
    public void setLayout(int kind, int rows, int style) {
        this.kind = kind;
        this.style = style;
        title = null;
        header = null;
        rowKinds = new int[rows];
        rowTexts = new String[rows];
        rowImages = new Image[rows][];
        rowIcons = new Sprite[rows];
        rowCommands = new int[rows];
        rowValues = new String[rows][];
        rowValue = new int[rows];
        rowLocked = new boolean[rows];
        rowLines = new String[rows][];
        rowTops = new int[rows];
        rowHeights = new int[rows];
        leftItem = -1;
        rightItem = -1;
        result = null;
        clearSelection();
    }

    public void setTitle(String title, Sprite icon) {
        this.title = title;
    }

    public void setHeader(String text, Sprite banner, int kind) {
        header = banner;
    }

    /**
     * A row of text (null for none) under the pictures given (null for none).
     */
    public void addText(int row, int kind, String text, Image[] images, int command) {
        setRow(row, TEXT, text, null, -1);
        rowImages[row] = images;
    }

    public void addButton(int row, int kind, String text, Sprite icon, int command) {
        setRow(row, BUTTON, text, icon, command);
    }

    /**
     * A row that cycles through values each time it is activated, shown as "text: value".
     */
    public void addToggle(int row, String text, Sprite icon, String[] values, Sprite[] icons, int command) {
        setRow(row, TOGGLE, text, icon, command);
        rowValues[row] = values;
    }

    private void setRow(int row, int rowKind, String text, Sprite icon, int command) {
        rowKinds[row] = rowKind;
        rowTexts[row] = text;
        rowIcons[row] = icon;
        rowCommands[row] = command;
        rowImages[row] = null;
        rowLocked[row] = false;
        rowValue[row] = 0;
        if (selectedIndex < 0 && selectable(row)) {
            selectedIndex = row;
        }
    }

    public void setSelected(int row, int value) {
        rowValue[row] = value;
    }

    public int getSoundValue(int row) {
        return rowValue[row];
    }

    /**
     * 1 locks the row: it is shown with the lock icon and the focus passes it by; 0 unlocks it.
     */
    public void setEnabled(int row, int locked) {
        rowLocked[row] = locked == 1;
        if (selectedIndex == row && rowLocked[row] || selectedIndex < 0) {
            selectedIndex = nextSelectable(row, 1);
        }
    }

    private boolean selectable(int row) {
        return (rowKinds[row] == BUTTON || rowKinds[row] == TOGGLE) && !rowLocked[row];
    }

    /**
     * The first selectable row from row on in direction step, wrapping around; -1 if none.
     */
    private int nextSelectable(int row, int step) {
        int rows = rowKinds.length;
        for (int i = 0; i < rows; ++i) {
            int r = ((row + step * i) % rows + rows) % rows;
            if (selectable(r)) {
                return r;
            }
        }
        return -1;
    }

    /**
     * 0 on the left, 1 on the right.
     */
    public void setSoftKey(int item, int side) {
        if (side == 0) {
            leftItem = item;
        } else {
            rightItem = item;
        }
    }

    /**
     * Called when the panel becomes current: shows its soft keys.
     */
    public void activate() {
        GameScreen.clearSelection();
        if (leftItem != -1) {
            GameScreen.selectItem(leftItem, 1);
        }
        if (rightItem != -1) {
            GameScreen.selectItem(rightItem, 3);
        }
        heldStep = 0;
    }

    /**
     * Back to the top, with the focus on the first selectable row.
     */
    public void clearSelection() {
        scroll = 0;
        selectedIndex = rowKinds == null ? -1 : nextSelectable(0, 1);
    }

    /**
     * Lays the rows out for a panel of width by height: the title, then the rows one under the
     * other, text wrapped to the width; what does not fit above the soft keys scrolls.
     */
    public void layout(int width, int height) {
        this.width = width;
        this.height = height;
        int y = MARGIN;
        if (header != null) {
            y += header.getHeight() + MARGIN;
        }
        if (title != null) {
            y += titleFont.lineHeight() + MARGIN;
        }
        contentY = y;
        int textWidth = width - 4 * MARGIN;
        int top = 0;
        for (int row = 0; row < rowKinds.length; ++row) {
            int h = 0;
            rowLines[row] = null;
            if (rowKinds[row] == TEXT) {
                if (rowTexts[row] != null) {
                    rowLines[row] = wrap(rowTexts[row], textWidth);
                    h += rowLines[row].length * bodyFont.lineHeight();
                }
                if (rowImages[row] != null) {
                    h += imageHeight(rowImages[row]) + MARGIN;
                }
            } else if (rowKinds[row] != 0) {
                h = Math.max(bodyFont.lineHeight(), rowIcons[row] != null ? rowIcons[row].getHeight() : 0) + MARGIN;
            }
            rowTops[row] = top;
            rowHeights[row] = h;
            top += h;
        }
        bodyHeight = top;
        scroll = Math.max(0, Math.min(scroll, bodyHeight - viewHeight()));
        showFocus();
    }

    /**
     * The body's height; a panel as tall as the screen leaves the soft keys' line free.
     */
    private int viewHeight() {
        return height - contentY
            - (kind == 2 ? MARGIN : height < GameScreen.getScreenHeight() ? 0 : GameScreen.getLineHeight());
    }

    private static int imageHeight(Image[] images) {
        int h = 0;
        for (int i = 0; i < images.length; ++i) {
            if (images[i] != null) {
                h = Math.max(h, images[i].getHeight());
            }
        }
        return h;
    }

    /**
     * Splits text into lines no wider than width, at spaces where it can.
     */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word
                : new StringBuffer().append(line.toString()).append(" ").append(word).toString();
            if (bodyFont.getStringWidth(joined) <= width) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                // a word wider than the line is broken where it overflows
                while (word.length() > 1 && bodyFont.getStringWidth(word) > width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && bodyFont.getStringWidth(word.substring(0, cut)) > width) {
                        --cut;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            start = end + 1;
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Scrolls so that the focused row is in view.
     */
    private void showFocus() {
        if (selectedIndex >= 0 && kind == 0) {
            int view = viewHeight();
            if (rowTops[selectedIndex] < scroll) {
                scroll = rowTops[selectedIndex];
            } else if (rowTops[selectedIndex] + rowHeights[selectedIndex] > scroll + view) {
                scroll = rowTops[selectedIndex] + rowHeights[selectedIndex] - view;
            }
        }
    }

    private void scrollBy(int step) {
        if (bodyHeight > viewHeight()) {
            scroll = Math.max(0, Math.min(scroll + bodyFont.lineHeight() * step, bodyHeight - viewHeight()));
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (background == splashBackground) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        } else if (kind == 2) {
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
            g.setColor(FOCUS_COLOR);
            g.drawRect(x, y, width - 1, height - 1);
        } else if (background == standardBackground) {
            fillBackground(g);
        }
        int centre = x + width / 2;
        int top = y + MARGIN;
        if (header != null) {
            header.paint(g, centre - header.getWidth() / 2 + header.getAnchorX(), top + header.getAnchorY());
            top += header.getHeight() + MARGIN;
        }
        if (title != null) {
            titleFont.drawText(g, title, centre, top, Graphics.TOP | Graphics.HCENTER);
            int half = titleFont.getStringWidth(title) / 2 + MARGIN;
            labelE.paint(g, centre - half - labelE.getWidth(), top);
            labelF.paint(g, centre + half, top);
        }
        int bodyTop = y + contentY;
        int view = viewHeight();
        // style bit 2 centres a body that fits in the view
        int shift = (style & 2) != 0 && bodyHeight < view ? (view - bodyHeight) / 2 : -scroll;
        g.setClip(x, bodyTop, width, view);
        for (int row = 0; row < rowKinds.length; ++row) {
            int rowY = bodyTop + rowTops[row] + shift;
            if (rowKinds[row] != 0 && rowY + rowHeights[row] > bodyTop && rowY < bodyTop + view) {
                paintRow(g, row, x, rowY);
            }
        }
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        if (scroll > 0) {
            labelC.paint(g, centre - labelC.getWidth() / 2, bodyTop - labelC.getHeight());
        }
        if (scroll + view < bodyHeight) {
            labelD.paint(g, centre - labelD.getWidth() / 2, bodyTop + view);
        }
    }

    private void paintRow(Graphics g, int row, int x, int y) {
        int centre = x + width / 2;
        if (rowKinds[row] == TEXT) {
            if (rowImages[row] != null) {
                int total = 0;
                for (int i = 0; i < rowImages[row].length; ++i) {
                    total += rowImages[row][i] == null ? 0 : rowImages[row][i].getWidth() + MARGIN;
                }
                int imageX = centre - total / 2;
                for (int i = 0; i < rowImages[row].length; ++i) {
                    if (rowImages[row][i] != null) {
                        g.drawImage(rowImages[row][i], imageX, y, Graphics.TOP | Graphics.LEFT);
                        imageX += rowImages[row][i].getWidth() + MARGIN;
                    }
                }
                y += imageHeight(rowImages[row]) + MARGIN;
            }
            if (rowLines[row] != null) {
                for (int i = 0; i < rowLines[row].length; ++i) {
                    if ((style & 1) != 0) {
                        bodyFont.drawText(g, rowLines[row][i], centre, y, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bodyFont.drawText(g, rowLines[row][i], x + 2 * MARGIN, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += bodyFont.lineHeight();
                }
            }
            return;
        }
        boolean focused = row == selectedIndex;
        int h = rowHeights[row];
        if (focused) {
            g.setColor(FOCUS_COLOR);
            g.fillRect(x + MARGIN, y, width - 2 * MARGIN, h - 1);
            labelA.paint(g, x, y + (h - labelA.getHeight()) / 2);
            labelB.paint(g, x + width - labelB.getWidth(), y + (h - labelB.getHeight()) / 2);
        }
        int textX = x + 3 * MARGIN;
        Sprite icon = rowIcons[row];
        if (icon != null) {
            icon.setFrame(rowLocked[row] ? 2 : focused ? 1 : 0);
            icon.paint(g, textX + icon.getAnchorX(), y + (h - icon.getHeight()) / 2 + icon.getAnchorY());
            textX += icon.getWidth() + MARGIN;
        }
        String text = rowTexts[row];
        if (rowKinds[row] == TOGGLE) {
            text = new StringBuffer().append(text).append(": ").append(rowValues[row][rowValue[row]]).toString();
        }
        TextRenderer font = focused ? titleFont : bodyFont;
        font.drawText(g, text, textX, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (rowLocked[row]) {
            // a locked row is greyed out with a striped overlay
            g.setColor(0x808080);
            Sprite.fillPattern(g, x + MARGIN, y, width - 2 * MARGIN, h - 1, 1);
        }
    }

    /**
     * Advances the decorations and the held-key scrolling; returns what the keys asked for since
     * the last tick, or null.
     */
    public int[] tick(int ms) {
        ++frameCount;
        labelA.update(ms);
        labelB.update(ms);
        if (heldStep != 0 && repeatDelay > 0) {
            heldTime += ms;
            while (heldTime >= repeatDelay) {
                heldTime -= repeatDelay;
                scrollBy(heldStep);
            }
        }
        int[] done = result;
        result = null;
        return done;
    }

    /**
     * type 0 press, 1 release, 2 repeat, 3 soft key item.
     */
    public void onKey(int key, int type) {
        if (type == 3) {
            if (key == 0) {
                activateRow();
            } else {
                result = new int[]{0, key};
            }
            return;
        }
        int digit = GameScreen.mapKeyToDigit(key);
        int step = digit == 50 ? -1 : digit == 56 ? 1 : 0;
        if (type == 1) {
            heldStep = 0;
        } else if (digit == 53 && type == 0) {
            activateRow();
        } else if (step != 0 && (type == 0 || repeatDelay == 0)) {
            if (kind == 0 && selectedIndex >= 0) {
                int next = nextSelectable(selectedIndex + step, step);
                if (next != selectedIndex) {
                    selectedIndex = next;
                    labelA.setFrame(0);
                    labelB.setFrame(0);
                    showFocus();
                }
            } else {
                scrollBy(step);
                heldStep = step;
                heldTime = 0;
            }
        }
    }

    private void activateRow() {
        if (selectedIndex >= 0 && selectable(selectedIndex)) {
            if (rowKinds[selectedIndex] == TOGGLE) {
                rowValue[selectedIndex] = (rowValue[selectedIndex] + 1) % rowValues[selectedIndex].length;
            }
            result = new int[]{1, rowCommands[selectedIndex]};
        }
    }
}
