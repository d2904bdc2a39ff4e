import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    public TextRenderer(Image image, DataInputStream metrics, Font font, int outline, int fill) throws IOException {
    }

    public int getHeight() {
        return 0;
    }

    public int lineHeight() {
        return 0;
    }

    public int getStringWidth(String s) {
        return 0;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
    }
}
