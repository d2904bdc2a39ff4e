import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The full game, reached only here: test code sets the store stand-in to paid.
 */
public class PaidTest {
    @Test
    public void fullGameSavesProgressAndResetsItAfterConfirming() throws Exception {
        Billing.service = new Billing() {
            public boolean isPaid() {
                return true;
            }
        };
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.field(DCWall.class, "isTrialMode"));
        assertNull(GameScreen.getSharedHelper().getTitle());
        DCWall.bestScore = 7;
        DCWall.saveGameState();
        assertNotNull(GameScreen.readRecord("g"));

        Phone.choose(5);
        Phone.waitScreen(5);
        Phone.choose(18);
        Phone.waitScreen(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(5);
        assertEquals(7, DCWall.bestScore);
        Phone.choose(18);
        Phone.waitScreen(18);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(5);
        assertEquals(0, DCWall.bestScore);
    }
}
