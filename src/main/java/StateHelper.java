import javax.microedition.lcdui.Graphics;

public final class StateHelper {
    public void save(int category, int[] values, Object extra) {
    }

    public int[] read(int category, int count) {
        return new int[count];
    }

    public void reset(int mode) {
    }

    public int tick(int ms) {
        return 1;
    }

    public void paint(Graphics g) {
    }

    public void onKey(int key, int type) {
    }
}
