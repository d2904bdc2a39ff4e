import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Drives DCWall as a player does: keys go to the game's canvas, and the tests wait for the
 * screen or state they expect.
 */
class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameScreen canvas() {
        return (GameScreen) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }

    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        Thread.sleep(60);
    }

    static void pressDigit(char digit) throws Exception {
        press(digit);
    }

    /**
     * Waits until the game shows panel screen n.
     */
    static void waitScreen(int n) throws Exception {
        BootTest.waitFor(() -> DCWall.screenState == 1 && DCWall.currentScreenIndex == n);
        // the frame that switched the screen publishes its soft keys too
        Thread.sleep(100);
    }

    /**
     * Moves the focus of the current menu down to the row with the given command and selects it.
     */
    static void choose(int command) throws Exception {
        frameCounter panel = screen(DCWall.currentScreenIndex);
        for (int i = 0; i < 20 && commandAt(panel, panel.selectedIndex) != command; ++i) {
            pressDigit('8');
        }
        if (commandAt(panel, panel.selectedIndex) != command) {
            throw new AssertionError("no row for command " + command + " on screen " + DCWall.currentScreenIndex);
        }
        pressDigit('5');
    }

    static frameCounter screen(int n) throws Exception {
        return ((frameCounter[]) field(DCWall.class, "screens"))[n];
    }

    private static int commandAt(frameCounter panel, int row) throws Exception {
        return ((int[]) field(panel, "rowCommands"))[row];
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * Boots DCWall, answers the sound prompt with the given soft key and skips the intro with '5':
     * the main menu shows.
     */
    static void startToMainMenu(int soundKey) throws Exception {
        BootTest.startHeadless();
        toMainMenu(soundKey);
    }

    /**
     * From the sound prompt, through the splash and the intro to the main menu.
     */
    static void toMainMenu(int soundKey) throws Exception {
        press(soundKey);
        BootTest.waitFor(() -> DCWall.screenState == 9);
        pressDigit('5');
        waitScreen(2);
    }
}
