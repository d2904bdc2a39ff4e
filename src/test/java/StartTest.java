import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start flow with sound off, then leaving the game from the main menu.
 */
public class StartTest {
    @Test
    public void soundOffSplashAndIntroLeadToTheMainMenuAndExitAsksFirst() throws Exception {
        BootTest.startHeadless();
        Phone.press(Phone.SOFT_RIGHT);
        BootTest.waitFor(() -> DCWall.screenState == 2);
        assertEquals(2, DCWall.screenState);
        assertEquals(0, GameScreen.getSoundMode());
        // the splash leaves by itself, then the intro plays until a key skips it
        BootTest.waitFor(() -> DCWall.screenState == 9);
        assertEquals(9, DCWall.screenState);
        Phone.pressDigit('5');
        Phone.waitScreen(2);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
        assertFalse(GameMidlet.getInstance().exitRequested);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(3);
        Phone.press(Phone.SOFT_LEFT);
        BootTest.waitFor(() -> GameMidlet.getInstance().exitRequested);
        assertTrue(GameMidlet.getInstance().exitRequested);
    }
}
