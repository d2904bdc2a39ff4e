import javax.microedition.lcdui.Graphics;

public final class ResourceHelper {
    public int getMode() {
        return 4;
    }

    public String getTitle() {
        return null;
    }

    public int getTitleKind() {
        return 0;
    }

    public boolean requestAction(int action) {
        return false;
    }

    public int tick(int ms) {
        return 4;
    }

    public void paint(Graphics g) {
    }

    public void onKey(int key, int type) {
    }
}
