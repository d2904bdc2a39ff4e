/*
 * Boots the game once in the headless host for every test, then checks the string table, sprite
 * loading, animation and painting, and text drawing against the built data. The string test
 * gathers every id that DCWall and Effects pass to readString. It scans their sources for literal
 * calls and reads the id arrays and the achievement table through reflection. The painting tests
 * draw into fresh mutable Images and read pixels back with getRGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packs, the string table, Sprite and TextRenderer, on the data the build makes.
 */
public class DataTest {
    @BeforeClass
    public static void boot() throws Exception {
        BootTest.startHeadless();
    }

    /**
     * Reads a static int array field through reflection, with access checks turned off so that
     * non-public fields can be read.
     */
    private static int[] ids(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(null);
    }

    @Test
    public void everyStringTheGameReadsIsInTheTable() throws Exception {
        List<Integer> read = new ArrayList<>();
        for (String file : new String[]{"DCWall", "Effects"}) {
            // The pattern matches only calls with a literal number, so ids kept in fields are
            // collected separately below.
            Matcher m = Pattern.compile("readString\\((\\d+)\\)")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/java/" + file + ".java")), "UTF-8"));
            while (m.find()) {
                read.add(Integer.valueOf(m.group(1)));
            }
        }
        for (String name : new String[]{"itemTextIds", "tutorialTextIds", "rankNameIds", "milestoneTextIds"}) {
            for (int id : ids(DCWall.class, name)) {
                read.add(id);
            }
        }
        Field table = DCWall.class.getDeclaredField("achievementTable");
        table.setAccessible(true);
        // Columns 2 and 3 of each achievement row are added as string ids.
        for (int[] row : (int[][]) table.get(null)) {
            read.add(row[2]);
            read.add(row[3]);
        }
        for (int id : Effects.labelKeys) {
            read.add(id);
        }
        for (int id : read) {
            // Negative ids are left out here; -1 and -2 have results of their own, checked at the
            // end: null and the empty string.
            if (id >= 0) {
                String text = GameScreen.readString(id);
                assertTrue("string " + id, text != null && text.length() > 0);
            }
        }
        for (int id : Effects.labelKeys) {
            // Item names may hold only capital letters and spaces.
            assertTrue("item name " + id, GameScreen.readString(id).matches("[A-Z ]*"));
        }
        assertNull(GameScreen.readString(-1));
        assertEquals("", GameScreen.readString(-2));
    }

    @Test
    public void placeholdersAreFilledFromTheTable() {
        assertEquals("Continue (3 left)", GameScreen.fillPlaceholders(GameScreen.readString(212), new String[]{"3"}));
        assertEquals("Time played: 1 h 2 min 3 s",
            GameScreen.fillPlaceholders(GameScreen.readString(268), new String[]{"1", "2", "3"}));
        assertEquals("1", GameScreen.getAppString(5));
    }

    @Test
    public void stageSpritesAndItemPicturesLoad() {
        // Loading all four stages in turn must not throw; the sizes below are read afterwards.
        for (int stage = 0; stage <= 3; ++stage) {
            Effects.loadStageSprites(stage);
        }
        assertEquals(33, Effects.iconSprites.length);
        assertEquals(24, Effects.iconSprites[0].getWidth());
        assertEquals(30, Effects.iconSprites[0].getHeight());
        assertEquals(12, Effects.digitSprites.getFrameData()[4]);
        assertEquals(26, Effects.letterSprites.getFrameData()[4]);
        assertNull(Effects.itemImages[13]);
        assertEquals(Effects.hudIcons[0].getWidth(), Effects.itemImages[0][0].getWidth());
    }

    @Test
    public void severalIdsLoadTheirFramesInTurnAndMinusOneIsSkipped() {
        // The asserted value 3 matches one frame set for each id other than -1.
        Sprite button = new Sprite(Sprite.load(new int[]{131117, -1, 131117, 131098}), false);
        assertEquals(3, button.getFrameData()[4]);
        assertEquals(12, button.getWidth());
    }

    @Test
    public void loopingSpritesWrapAndOneShotSpritesStopFinished() {
        // 5:39 has 8 frames of 100 ms.
        Sprite loop = new Sprite(Sprite.load(new int[]{327719}), true);
        Sprite once = new Sprite(Sprite.load(new int[]{327719}), false);
        // At 100 ms a frame, 750 ms puts both on frame 7, the last. The next 100 ms wraps the
        // looping one to 0, while the one-shot stays on 7 and reports finished until setFrame(0)
        // rewinds it.
        loop.update(750);
        once.update(750);
        assertEquals(7, loop.frameIndex);
        assertFalse(once.isFinished());
        loop.update(100);
        once.update(100);
        assertEquals(0, loop.frameIndex);
        assertFalse(loop.isFinished());
        assertEquals(7, once.frameIndex);
        assertTrue(once.isFinished());
        once.setFrame(0);
        assertFalse(once.isFinished());
    }

    @Test
    public void spritesPaintTheirFrameAtTheAnchor() {
        // 1:43, a 10x14 digit anchored at its top right corner.
        Sprite digit = new Sprite(Sprite.load(new int[]{65579}), true);
        Image image = Image.createImage(40, 40);
        // Anchored at its top right, a 10x14 frame painted at (20, 10) covers x 10 to 19 and y 10
        // to 23, so the pixels checked just outside stay white.
        digit.paint(image.getGraphics(), 20, 10);
        assertTrue(painted(image, 10, 10));
        assertTrue(painted(image, 19, 23));
        assertFalse(painted(image, 21, 10));
        assertFalse(painted(image, 9, 10));
    }

    private static boolean painted(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // A new mutable Image is white, so any other colour means something was drawn there.
        return (rgb[0] & 0xffffff) != 0xffffff;
    }

    @Test
    public void textIsMeasuredAndPlacedByItsAnchor() {
        TextRenderer text = DCWall.headerText;
        int width = text.getStringWidth("Menu");
        // The header renderer measures Menu exactly as the default Font does and is as high as
        // that Font.
        assertEquals(DCWall.defaultFont.stringWidth("Menu"), width);
        assertEquals(DCWall.defaultFont.getHeight(), text.getHeight());
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 100, 60);
        // RIGHT | BOTTOM moves the text left by its width and up by its height from (80, 50). The
        // outline then reaches one pixel beyond that box on each side.
        text.drawText(g, "Menu", 80, 50, Graphics.RIGHT | Graphics.BOTTOM);
        int[] rgb = new int[100 * 60];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 60);
        int left = 100;
        int right = -1;
        int top = 60;
        int bottom = -1;
        // Finds the bounding box of every pixel that is no longer green.
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xffffff) != 0x00ff00) {
                left = Math.min(left, i % 100);
                right = Math.max(right, i % 100);
                top = Math.min(top, i / 100);
                bottom = Math.max(bottom, i / 100);
            }
        }
        // Each bound allows one pixel of outline beyond the placed box. The right edge may be at
        // most 81, and the left edge no further left than 80 minus the width minus 1.
        assertTrue("right " + right, right <= 81 && right >= 75);
        assertTrue("left " + left, left >= 80 - width - 1);
        assertTrue("bottom " + bottom, bottom <= 51 && bottom >= 50 - text.getHeight());
        assertTrue("top " + top, top >= 50 - text.getHeight() - 1);
    }
}
