import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An animated vector sprite read from pack entries. An entry holds a frame count, then each frame
 * as a length and that many shorts: anchor x and y, width, height, duration in ms, the count of
 * five-short bitmap records (at dataOffset) and the records, then the shape count and the shapes.
 * A shape is a kind, its colour as two shorts (high and low), x1, y1, x2, y2, and for triangles x3
 * and y3. Kinds 1 to 5 fill a rectangle, outline one, draw a line, fill a pattern or fill a
 * triangle; rectangles take x2 and y2 as width and height.
 */
public final class Sprite {
    private static Hashtable cache;
    public short[][] frames;
    public int frameIndex;
    public int dataOffset = 5;
    public int offsetX;
    public int offsetY;
    private final boolean loop;
    private final short[] frameData;
    private int frameTime;
    private boolean finished;

    public Sprite(short[][] data, boolean loop) {
        frames = data;
        this.loop = loop;
        short[] first = data[0];
        frameData = new short[]{first[2], first[3], first[0], first[1], (short) data.length};
    }

    /**
     * The frames of all the entries one after another; -1 is skipped.
     */
    public static short[][] load(int[] ids) {
        short[][][] parts = new short[ids.length][][];
        int count = 0;
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] != -1) {
                parts[i] = readFrames(ids[i]);
                count += parts[i].length;
            }
        }
        short[][] all = new short[count][];
        count = 0;
        for (int i = 0; i < ids.length; ++i) {
            if (parts[i] != null) {
                System.arraycopy(parts[i], 0, all, count, parts[i].length);
                count += parts[i].length;
            }
        }
        return all;
    }

    private static short[][] readFrames(int id) {
        byte[] entry = cache != null ? (byte[]) cache.get(new Integer(id)) : null;
        if (entry == null) {
            entry = GameScreen.readEntry(id);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
            short[][] result = new short[in.readShort()][];
            for (int f = 0; f < result.length; ++f) {
                result[f] = new short[in.readShort()];
                for (int i = 0; i < result[f].length; ++i) {
                    result[f][i] = in.readShort();
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException(new StringBuffer().append("sprite entry ").append(id >>> 16).append(":")
                .append(id & 0xffff).toString());
        }
    }

    /**
     * Reads the sprite packs r2 to r6 whole and keeps their entries, so that loading the many
     * sprites does not read a pack again each time the ids switch packs.
     */
    public static void preload() throws Exception {
        Hashtable entries = new Hashtable();
        for (int pack = 2; pack <= 6; ++pack) {
            GameMidlet.prepare();
            String name = new StringBuffer().append("/r").append(pack).toString();
            InputStream stream = Sprite.class.getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);
            byte[] data = new byte[in.readInt()];
            in.readFully(data, 4, data.length - 4);
            in.close();
            int count = readInt(data, 4);
            for (int i = 0; i < count; ++i) {
                int start = readInt(data, 8 + i * 4);
                int end = i == count - 1 ? data.length : readInt(data, 12 + i * 4);
                byte[] entry = new byte[end - start];
                System.arraycopy(data, start, entry, 0, entry.length);
                entries.put(new Integer(pack << 16 | i), entry);
            }
        }
        cache = entries;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }

    /**
     * Draws the current frame with its anchor at x, y, each shape in its own colour.
     */
    public void paint(Graphics g, int x, int y) {
        short[] f = frames[frameIndex];
        if (f == null) {
            return;
        }
        int ox = x - f[0] + offsetX;
        int oy = y - f[1] + offsetY;
        int at = dataOffset + f[dataOffset] * 5 + 1;
        for (int n = f[at++]; n > 0; --n) {
            int kind = f[at];
            g.setColor((f[at + 1] & 0xffff) << 16 | f[at + 2] & 0xffff);
            int x1 = ox + f[at + 3];
            int y1 = oy + f[at + 4];
            if (kind == 1) {
                g.fillRect(x1, y1, f[at + 5], f[at + 6]);
            } else if (kind == 2) {
                g.drawRect(x1, y1, f[at + 5], f[at + 6]);
            } else if (kind == 3) {
                g.drawLine(x1, y1, ox + f[at + 5], oy + f[at + 6]);
            } else if (kind == 4) {
                fillPattern(g, x1, y1, f[at + 5], f[at + 6], 1);
            } else if (kind == 5) {
                fillTriangle(g, x1, y1, ox + f[at + 5], oy + f[at + 6], ox + f[at + 7], oy + f[at + 8], 1);
                at += 2;
            }
            at += 7;
        }
    }

    /**
     * Advances the animation by ms: a looping sprite wraps to frame 0, a one-shot sprite stops on
     * its last frame and is finished once that frame's time has run out.
     */
    public void update(int ms) {
        if (finished) {
            return;
        }
        frameTime += ms;
        int duration;
        while (frameTime >= (duration = Math.max(1, frames[frameIndex][4]))) {
            frameTime -= duration;
            if (frameIndex + 1 < frames.length) {
                ++frameIndex;
            } else if (loop) {
                frameIndex = 0;
            } else {
                finished = true;
                return;
            }
        }
    }

    /**
     * Shows frame index from its start; a finished one-shot sprite plays again.
     */
    public void setFrame(int index) {
        frameIndex = index;
        frameTime = 0;
        finished = false;
    }

    /**
     * width, height, anchor x, anchor y and the frame count.
     */
    public short[] getFrameData() {
        return frameData;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getWidth() {
        return frameData[0];
    }

    public int getHeight() {
        return frameData[1];
    }

    public int getAnchorX() {
        return frameData[2];
    }

    public int getAnchorY() {
        return frameData[3];
    }

    /**
     * Fills every other line of the area, one line in step rows.
     */
    public static void fillPattern(Graphics g, int x, int y, int w, int h, int step) {
        for (int row = 0; row < h; row += 2 * step) {
            g.fillRect(x, y + row, w, step);
        }
    }

    /**
     * Fills the triangle in the current colour. step is the row step; MIDP fills every row, which
     * is step 1, the step all callers pass.
     */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int step) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
