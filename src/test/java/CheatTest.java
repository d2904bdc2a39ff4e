import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The eight-key cheat: debug mode, with the debug line in play and key 0 for the pause menu.
 */
public class CheatTest {
    @Test
    public void cheatKeysTurnOnDebugMode() throws Exception {
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        Phone.choose(13);
        Phone.waitScreen(13);
        for (char key : "74647664".toCharArray()) {
            Phone.pressDigit(key);
        }
        BootTest.waitFor(() -> DCWall.gameOver);
        assertTrue(DCWall.gameOver);
        assertTrue((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);

        Phone.choose(201);
        BootTest.waitFor(() -> DCWall.screenState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(19);
        Phone.press(Phone.SOFT_RIGHT);
        BootTest.waitFor(() -> GameEngine.debugInfo);
        assertTrue(GameEngine.debugInfo);
        Phone.pressDigit('0');
        Phone.waitScreen(4);
        // debug mode saves no progress
        GameScreen.writeRecordWithFlag("g", null, 1);
        DCWall.saveGameState();
        assertNull(GameScreen.readRecord("g"));
    }
}
