import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class frameCounter {
    public static int frameCount;
    public static Sprite labelA;
    public static Sprite labelB;
    public static Sprite labelC;
    public static Sprite labelD;
    public static Sprite labelE;
    public static Sprite labelF;
    public static final int defaultBackground = 0;
    public static final int splashBackground = 1;
    public int background;
    public int selectedIndex;
    public int repeatDelay;
    public int contentY;

    public static void setFonts(TextRenderer header, TextRenderer footer) {
    }

    public static void fillBackground(Graphics g) {
    }

    public void setLayout(int kind, int rows, int style) {
    }

    public void setTitle(String title, Sprite icon) {
    }

    public void setHeader(String text, Sprite banner, int kind) {
    }

    public void addText(int row, int kind, String text, Image[] images, int command) {
    }

    public void addButton(int row, int kind, String text, Sprite icon, int command) {
    }

    public void addToggle(int row, String text, Sprite icon, String[] values, Sprite[] icons, int command) {
    }

    public void setSelected(int row, int value) {
    }

    public int getSoundValue(int row) {
        return 0;
    }

    public void setEnabled(int row, int locked) {
    }

    public void setSoftKey(int item, int side) {
    }

    public void activate() {
    }

    public void clearSelection() {
    }

    public void layout(int width, int height) {
    }

    public void paint(Graphics g, int x, int y) {
    }

    public int[] tick(int ms) {
        return null;
    }

    public void onKey(int key, int type) {
    }
}
