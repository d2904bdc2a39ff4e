import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public short[][] frames;
    public int frameIndex;
    public int dataOffset;
    public int offsetX;
    public int offsetY;

    public Sprite(short[][] data, boolean loop) {
    }

    public static short[][] load(int[] ids) {
        return null;
    }

    public static void preload() {
    }

    public void paint(Graphics g, int x, int y) {
    }

    public void update(int ms) {
    }

    public void setFrame(int index) {
    }

    public short[] getFrameData() {
        return null;
    }

    public boolean isFinished() {
        return false;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getAnchorX() {
        return 0;
    }

    public int getAnchorY() {
        return 0;
    }

    public static void fillPattern(Graphics g, int x, int y, int w, int h, int step) {
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int step) {
    }
}
