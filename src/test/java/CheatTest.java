/*
 * Walks a booted phone from the main menu to screen 13 and checks its first and fourth row texts
 * against strings 242 and 243. It then types the cheat digits and waits for debugMode, which also
 * opens a dialog that the left soft key closes. Finally it starts a game and checks that the debug
 * line flag is set and that key 0 brings up screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        String[] about = (String[]) Phone.field(Phone.screen(13), "rowTexts");
        assertEquals(GameScreen.readString(242), about[0]);
        assertEquals(GameScreen.readString(243), about[3]);
        for (char key : "74647664".toCharArray()) {
            Phone.pressDigit(key);
        }
        BootTest.waitFor(() -> DCWall.debugMode);
        assertTrue(DCWall.debugMode);
        assertTrue((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.field(DCWall.class, "dialogOpen"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);

        // The screen with state 8 is passed with the right soft key, as startHeadless does, before
        // screen 19 leads into play.
        Phone.choose(201);
        BootTest.waitFor(() -> DCWall.screenState == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(19);
        Phone.press(Phone.SOFT_RIGHT);
        BootTest.waitFor(() -> GameEngine.debugInfo);
        assertTrue(GameEngine.debugInfo);
        Phone.pressDigit('0');
        Phone.waitScreen(4);
    }
}
