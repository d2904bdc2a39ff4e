import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    public static void open(String[] titles, Image[] icons, String[] descriptions, Image[] images) {
    }

    public static int tick(int ms) {
        return 0;
    }

    public static void paint(Graphics g) {
    }

    public static void onKey(int key, int type) {
    }
}
