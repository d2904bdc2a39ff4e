import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The local high scores, kept in record "h", and their screen (DCWall state 5). Categories: -1 the
 * score points submitted so far (added up), 0 the career score, 1 the stages score, 2 the rounds
 * score, 3 the time challenge in seconds and 4 the random level reached; each but -1 keeps its best.
 */
public final class StateHelper {
    private static final int CATEGORIES = 6;
    private final int[] best = new int[CATEGORIES];
    private frameCounter panel;
    private boolean leaving;

    public StateHelper() {
        byte[] data = GameScreen.readRecord("h");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < CATEGORIES; ++i) {
                    best[i] = in.readInt();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps values[0] if it beats the category's best; category -1 adds it up instead. The store
     * holds no names, so name is not kept.
     */
    public void save(int category, int[] values, String name) {
        if (category == -1) {
            best[0] += values[0];
        } else if (values[0] > best[category + 1]) {
            best[category + 1] = values[0];
        } else {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < CATEGORIES; ++i) {
                out.writeInt(best[i]);
            }
        } catch (Exception e) {
        }
        GameScreen.writeRecord("h", bytes.toByteArray());
    }

    /**
     * count values of the category, the best first.
     */
    public int[] read(int category, int count) {
        int[] values = new int[count];
        values[0] = best[category + 1];
        return values;
    }

    /**
     * Shows the high-score screen afresh.
     */
    public void reset(int mode) {
        GameMidlet midlet = GameMidlet.getInstance();
        panel = midlet.newPanel();
        panel.setLayout(1, 5, 0);
        panel.setTitle(GameScreen.readString(192), null);
        int[] names = {193, 194, 195, 196, 332};
        int[] categories = {2, 1, 3, 4, 0};
        for (int i = 0; i < 5; ++i) {
            String value = midlet.formatNumber(read(categories[i], 1)[0]);
            if (categories[i] == 3) {
                value = GameScreen.fillPlaceholders(GameScreen.readString(295), new String[]{value});
            } else if (categories[i] == 4) {
                value = GameScreen.fillPlaceholders(GameScreen.readString(333), new String[]{value});
            }
            String text = new StringBuffer().append(GameScreen.readString(names[i])).append(": ").append(value).toString();
            panel.addText(i, 1, text, null, -1);
        }
        panel.setSoftKey(5, 1);
        panel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panel.activate();
        leaving = false;
    }

    /**
     * 1 once the player goes back, else 0.
     */
    public int tick(int ms) {
        int[] result = panel.tick(ms);
        if (result != null && result[0] == 0 && result[1] == 5) {
            leaving = true;
        }
        return leaving ? 1 : 0;
    }

    public void paint(Graphics g) {
        panel.paint(g, 0, 0);
    }

    public void onKey(int key, int type) {
        panel.onKey(key, type);
    }
}
