/*
 * Shows a list one entry per page: open keeps the entry arrays in static fields and builds a panel
 * for page 0, onKey turns pages with '4' and '6' and rebuilds the panel, and tick reports 1 once
 * the back soft key fires, so a second open replaces the first list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list screen (DCWall state 6): one page per entry with its title, picture and description;
 * '4' and '6' turn the pages and the back soft key leaves.
 */
public final class ListMenu {
    private static String[] titles;
    private static String[] descriptions;
    private static Image[] images;
    private static int page;
    private static frameCounter panel;
    private static boolean leaving;

    public static void open(String[] titles, Image[] icons, String[] descriptions, Image[] images) {
        ListMenu.titles = titles;
        ListMenu.descriptions = descriptions;
        ListMenu.images = images;
        // Resetting page and leaving makes a reopened list start at its first entry without
        // leaving at once.
        page = 0;
        leaving = false;
        panel = GameMidlet.getInstance().newPanel();
        showPage();
        panel.activate();
    }

    private static void showPage() {
        panel.setLayout(1, 1, 1);
        panel.background = frameCounter.defaultBackground;
        panel.setTitle(titles[page], null);
        panel.addText(0, 1, descriptions[page], images[page] == null ? null : new Image[]{images[page]}, -1);
        panel.setSoftKey(5, 1);
        panel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Non-zero once the player goes back.
     */
    public static int tick(int ms) {
        int[] result = panel.tick(ms);
        // Soft key 5 is the one showPage sets; leaving then stays set until the next open.
        if (result != null && result[0] == 0 && result[1] == 5) {
            leaving = true;
        }
        return leaving ? 1 : 0;
    }

    public static void paint(Graphics g) {
        panel.paint(g, 0, 0);
    }

    public static void onKey(int key, int type) {
        int digit = GameScreen.mapKeyToDigit(key);
        if (type == 0 && (digit == 52 || digit == 54)) {
            // Adding length - 1 steps back without going negative: with 3 titles, '4' on page 0
            // gives (0 + 2) % 3 = 2.
            page = (page + (digit == 52 ? titles.length - 1 : 1)) % titles.length;
            showPage();
        } else {
            panel.onKey(key, type);
        }
    }
}
