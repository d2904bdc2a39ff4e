import javax.microedition.lcdui.Graphics;

/**
 * The trial gate and its offer screen (DCWall state 8). The game is a trial (mode 4) unless the
 * store confirms that the full game was bought. In the trial the offer shows at start, before each
 * game and from its main-menu row; the player can buy, and is told when the store refuses.
 */
public final class ResourceHelper {
    private static final int TRIAL = 4;
    private static final int FULL = 1;
    private frameCounter panel;
    private boolean shown;

    public int getMode() {
        return Billing.service.isPaid() ? FULL : TRIAL;
    }

    /**
     * The text of the main-menu row that opens the offer, or null for no row.
     */
    public String getTitle() {
        String label = GameScreen.getLabel(2);
        return getMode() == TRIAL && label.length() > 0 ? label : null;
    }

    /**
     * The row stands at the top of the main menu.
     */
    public int getTitleKind() {
        return 0;
    }

    /**
     * 2 after the boot, 3 when a game is picked, 4 from the main-menu row; 5 at a game's end, 6 on
     * the pause and option screens and 7 on resuming show nothing. True when the offer is to show
     * now.
     */
    public boolean requestAction(int action) {
        if (action < 2 || action > 4 || getMode() != TRIAL) {
            return false;
        }
        // getSoftKeys holds the offer's texts: title, offer, thanks, refusal, and the offer before
        // a game
        panel = GameMidlet.getInstance().newPanel();
        show(action == 3 ? 4 : 1, 2, 7);
        shown = true;
        return true;
    }

    private void show(int text, int left, int right) {
        String[][] texts = GameMidlet.getInstance().getSoftKeys();
        panel.setLayout(1, 1, 3);
        panel.setTitle(texts[0][0], null);
        panel.addText(0, 1, texts[text][0], null, -1);
        panel.setSoftKey(left, 0);
        if (right != -1) {
            panel.setSoftKey(right, 1);
        }
        panel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panel.activate();
    }

    /**
     * 0 while the offer shows, then the mode.
     */
    public int tick(int ms) {
        if (!shown) {
            return getMode();
        }
        int[] result = panel.tick(ms);
        if (result != null && result[0] == 0) {
            if (result[1] == 2) {
                // Yes: ask the store, and say what it answered
                show(Billing.service.buy() && getMode() != TRIAL ? 2 : 3, 1, -1);
            } else {
                shown = false;
                GameScreen.clearSelection();
            }
        }
        return shown ? 0 : getMode();
    }

    public void paint(Graphics g) {
        panel.paint(g, 0, 0);
    }

    public void onKey(int key, int type) {
        panel.onKey(key, type);
    }
}
