/*
 * Drives the game from its main menu with key presses through Phone, then checks the result in
 * static game state, read directly or by reflection; the last five tests instead build a
 * frameCounter panel by hand and feed it keys and ticks. The game boots once before the first
 * test. After each test the right soft key is pressed until panel screen 2 shows again, so every
 * test begins at the main menu. The tests share the game's static state, so the rank test puts the
 * clear count back before its assertion can fail.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu jobs, played from the main menu with the keys, and the panel rules they rest on.
 */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // The left soft key answers the sound prompt so that sound starts non-zero, which
        // optionsAreSavedAndReadBack asserts first.
        Phone.startToMainMenu(Phone.SOFT_LEFT);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        // At most four backs, stopping as soon as screen 2 is current, so a test that ends deep in
        // a submenu still leaves the main menu for the next one.
        for (int i = 0; i < 4 && !(DCWall.screenState == 1 && DCWall.currentScreenIndex == 2); ++i) {
            Phone.press(Phone.SOFT_RIGHT);
            // Gives the game time to switch screens before the loop condition is read again.
            Thread.sleep(300);
        }
        Phone.waitScreen(2);
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        assertNotEquals(0, GameScreen.getSoundMode());
        Phone.choose(5);
        Phone.waitScreen(5);
        // Each choose moves the focus down to the row with that command and selects it; the test
        // then polls the setting it changed instead of asserting at once.
        Phone.choose(106);
        BootTest.waitFor(() -> GameScreen.getSoundMode() == 0);
        Phone.choose(110);
        BootTest.waitFor(() -> !GameScreen.isVibrateEnabled());
        Phone.choose(111);
        BootTest.waitFor(() -> Phone.screen(5).getSoundValue(7) == 1);
        // back saves the changed settings on the way to the main menu
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
        // The options record is read field by field in the order it was written, two ints then a
        // byte, and the values match the three changes just made.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("s")));
        assertEquals(0, record.readInt());
        assertEquals(0, record.readInt());
        assertEquals(1, record.readByte());
        // a restart reads them back
        GameScreen.setSoundModeValue(3);
        GameScreen.setVibrateEnabled(true);
        // loadSettings is private, and invoke with a null receiver means it is static.
        Method load = DCWall.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(0, GameScreen.getSoundMode());
        assertFalse(GameScreen.isVibrateEnabled());

        // with hints on, a hint shows in the dialog until OK
        DCWall.showTutorial(0);
        assertTrue((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.pressDigit('8');
        assertTrue((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.field(DCWall.class, "dialogOpen"));
    }

    @Test
    public void helpShowsItsPagesAndBrowsesTheItems() throws Exception {
        Phone.choose(8);
        Phone.waitScreen(8);
        // Each pair holds the command that opens a help page, which is also its screen index, and
        // the string id that the page's first row must show.
        for (int[] page : new int[][]{{9, 227}, {10, 231}, {12, 235}, {33, 229}}) {
            Phone.choose(page[0]);
            Phone.waitScreen(page[0]);
            assertEquals(GameScreen.readString(page[1]), ((String[]) Phone.field(Phone.screen(page[0]), "rowTexts"))[0]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitScreen(8);
        }
        Phone.choose(11);
        Phone.waitScreen(11);
        // '6' steps the item forward and '4' steps it back, passing items without help text and
        // wrapping: from 3 the back steps go to 1 (2 is passed), then 0, then wrap to 21.
        assertEquals(0, Phone.field(DCWall.class, "itemIndex"));
        Phone.pressDigit('6');
        assertEquals(1, Phone.field(DCWall.class, "itemIndex"));
        // item 2 has no help text and is passed by
        Phone.pressDigit('6');
        assertEquals(3, Phone.field(DCWall.class, "itemIndex"));
        Phone.pressDigit('4');
        Phone.pressDigit('4');
        Phone.pressDigit('4');
        assertEquals(21, Phone.field(DCWall.class, "itemIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(8);
    }

    @Test
    public void achievementsAndRanksAreBrowsed() throws Exception {
        Phone.choose(14);
        Phone.waitScreen(14);
        Phone.choose(16);
        Phone.waitScreen(16);
        // '4' on achievement 0 wraps to 49, and two '6' presses go from 49 to 0 to 1, so the list
        // wraps both ways.
        Phone.pressDigit('4');
        assertEquals(49, Phone.field(DCWall.class, "selectedAchievement"));
        Phone.pressDigit('6');
        Phone.pressDigit('6');
        assertEquals(1, Phone.field(DCWall.class, "selectedAchievement"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(14);
        Phone.choose(17);
        Phone.waitScreen(17);
        assertEquals(0, Phone.field(DCWall.class, "rankIndex"));
        // the bar lights the part of the rank's band that the career score has reached
        int lowScore = unlitBarPixels(2);
        int highScore = unlitBarPixels(8);
        // Reset before the assertion so a failure cannot leave the changed clear count for later
        // tests.
        GameEngine.clearCount = 0;
        assertTrue(lowScore > highScore && highScore > 0);
        // '4' from rank 0 wraps to the last rank, 15.
        Phone.pressDigit('4');
        assertEquals(15, Phone.field(DCWall.class, "rankIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(14);
    }

    /**
     * The grey of the unlit bar cells on the rank page, painted as the phone paints it, with a
     * career score of 20 points a cleared level.
     */
    private static int unlitBarPixels(int clears) {
        // Paints one full frame off screen through the midlet's paint, then counts the pixels
        // whose colour, with alpha masked off, is exactly 0xd2d2d2.
        GameEngine.clearCount = clears;
        Image screen = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        GameMidlet.getInstance().paint(screen.getGraphics());
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int grey = 0;
        for (int i = 0; i < rgb.length; ++i) {
            grey += (rgb[i] & 0xffffff) == 0xd2d2d2 ? 1 : 0;
        }
        return grey;
    }

    /**
     * Three rows: buttons with commands 10 and 11 in rows 0 and 1, and an Off/On toggle with
     * command 12 in row 2, laid out for 176 by 220.
     */
    private static frameCounter menu() {
        frameCounter panel = new frameCounter();
        panel.setLayout(0, 3, 0);
        panel.addButton(0, 0, "A", null, 10);
        panel.addButton(1, 0, "B", null, 11);
        panel.addToggle(2, "C", null, new String[]{"Off", "On"}, null, 12);
        panel.layout(176, 220);
        return panel;
    }

    @Test
    public void focusPassesLockedRows() {
        frameCounter panel = menu();
        // setEnabled(1, 1) locks row 1, so '8' from row 0 lands on row 2 and '2' goes back to 0;
        // locking row 0 while it has the focus moves the focus on to row 2.
        panel.setEnabled(1, 1);
        panel.onKey('8', 0);
        assertEquals(2, panel.selectedIndex);
        panel.onKey('2', 0);
        assertEquals(0, panel.selectedIndex);
        panel.setEnabled(0, 1);
        assertEquals(2, panel.selectedIndex);
    }

    @Test
    public void toggleCyclesAndReportsItsCommand() {
        frameCounter panel = menu();
        panel.onKey('8', 0);
        panel.onKey('8', 0);
        // onKey with a second argument of 3, and the '5' key, each advance the focused toggle; the
        // next tick reports the change as {1, command}, and the value goes 0 to 1 and back to 0.
        panel.onKey(0, 3);
        assertArrayEquals(new int[]{1, 12}, panel.tick(20));
        assertEquals(1, panel.getSoundValue(2));
        panel.onKey('5', 0);
        assertArrayEquals(new int[]{1, 12}, panel.tick(20));
        assertEquals(0, panel.getSoundValue(2));
    }

    @Test
    public void softKeyItemsComeBackFromTick() {
        frameCounter panel = menu();
        // With 5 as the first argument, the same form comes back from the next tick as {0, 5}, and
        // it is reported once: the following tick returns null.
        panel.onKey(5, 3);
        assertArrayEquals(new int[]{0, 5}, panel.tick(20));
        assertNull(panel.tick(20));
    }

    @Test
    public void softKeyWithAnImageAndNoLabelIsShown() throws Exception {
        Image key = Image.createImage(8, 8);
        Graphics red = key.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 8, 8);
        Image screen = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // Holding the midlet's monitor keeps out code that synchronizes on it while the soft-key
        // selection is changed and painted; activating the current screen afterwards gives it back
        // its own soft keys.
        synchronized (GameMidlet.getInstance()) {
            // Item 15 gets -1 for a label and the red image, and is selected on the side that the
            // pixel check reads, at x 4 six rows above the bottom.
            GameScreen.registerItem(15, -1, key, 0);
            GameScreen.clearSelection();
            GameScreen.selectItem(15, 1);
            Method paint = GameScreen.class.getDeclaredMethod("paintSoftKeys", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(null, screen.getGraphics());
            Phone.screen(DCWall.currentScreenIndex).activate();
        }
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 4, screen.getHeight() - 6, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void longPageScrollsWhileTheKeyIsHeld() throws Exception {
        // One row of text 40 words long in a 100 by 80 area, so the page is longer than its view
        // and scrolls.
        frameCounter page = new frameCounter();
        page.setLayout(1, 1, 0);
        page.repeatDelay = 150;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; ++i) {
            text.append("word ");
        }
        page.addText(0, 1, text.toString(), null, -1);
        page.layout(100, 80);
        // The first '8' scrolls one line at once; while it is held, a 300 ms tick with a 150 ms
        // repeat delay adds two more lines (300 / 150 = 2), giving 3; after onKey('8', 1) a tick
        // scrolls no further, and '2' goes back one line.
        page.onKey('8', 0);
        int line = DCWall.footerText.lineHeight();
        assertEquals(line, Phone.field(page, "scroll"));
        page.tick(300);
        assertEquals(3 * line, Phone.field(page, "scroll"));
        page.onKey('8', 1);
        page.tick(300);
        assertEquals(3 * line, Phone.field(page, "scroll"));
        page.onKey('2', 0);
        assertEquals(2 * line, Phone.field(page, "scroll"));
    }
}
