import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The controls in play: skip, steer, launch, a pause when the game is hidden, the pause menu with
 * its countdown and toggles, and quitting.
 */
public class PlayTest {
    @Test
    public void skipSteerLaunchPauseResumeAndQuit() throws Exception {
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        Phone.choose(200);
        BootTest.waitFor(() -> DCWall.screenState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(19);
        Phone.press(Phone.SOFT_RIGHT);
        BootTest.waitFor(() -> GameEngine.state == 2);
        // the opening offers the skip key on the left, the pause key on the right
        assertEquals(14, Phone.field(GameScreen.class, "leftItem"));
        assertEquals(9, Phone.field(GameScreen.class, "rightItem"));
        Phone.press(Phone.SOFT_LEFT);
        BootTest.waitFor(() -> GameEngine.state == 4);
        assertEquals(4, GameEngine.state);
        BootTest.waitFor(() -> !GameEngine.skipRequested);
        assertEquals(-1, Phone.field(GameScreen.class, "leftItem"));

        int x = GameEngine.laneRows[0][4];
        Phone.canvas().keyPressed('4');
        Thread.sleep(300);
        Phone.canvas().keyReleased('4');
        assertTrue(GameEngine.laneRows[0][4] < x);
        assertEquals(GameEngine.laneRows[0][4], GameEngine.laneRows[1][4]);
        Phone.pressDigit('5');
        Thread.sleep(100);
        assertNotEquals(0, GameEngine.playerRows[0][3]);

        // hiding the game (a call comes in) pauses it: the pause menu is there when it shows again
        Phone.canvas().hideNotify();
        Phone.waitScreen(4);
        Phone.canvas().showNotify();
        int y = GameEngine.playerRows[0][5];
        Thread.sleep(200);
        assertEquals(y, GameEngine.playerRows[0][5]);
        Phone.choose(110);
        BootTest.waitFor(() -> !GameScreen.isVibrateEnabled());
        assertFalse(GameScreen.isVibrateEnabled());
        Phone.choose(108);
        // a settings change is saved on the way back, then the 3-2-1 countdown runs
        BootTest.waitFor(() -> DCWall.screenState == 3);
        assertTrue((Integer) Phone.field(DCWall.class, "overlayTimer") > 2000);
        Thread.sleep(500);
        assertEquals(y, GameEngine.playerRows[0][5]);
        BootTest.waitFor(() -> GameEngine.playerRows[0][5] != y);
        assertNotEquals(y, GameEngine.playerRows[0][5]);

        // shown again, the game pauses at the next hide too; quit from the pause menu
        Phone.canvas().hideNotify();
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
    }
}
