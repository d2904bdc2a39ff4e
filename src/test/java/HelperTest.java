/*
 * Checks the high score store, the paged list menu and the trial gate through the same Phone
 * helpers, starting once from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * High scores, the list menu and the trial gate, as the player finds them in the trial game.
 */
public class HelperTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(Phone.SOFT_LEFT);
    }

    @Test
    public void highScoresKeepTheBestOfEachCategoryAndAreListed() throws Exception {
        StateHelper store = (StateHelper) Phone.field(DCWall.class, "scoreStore");
        // Category 2 keeps the higher of 1200 and 900. Category -1 reads back 42, the sum of 30
        // and 12, instead of the best.
        store.save(2, new int[]{1200}, null);
        store.save(2, new int[]{900}, null);
        store.save(3, new int[]{75}, null);
        store.save(-1, new int[]{30}, null);
        store.save(-1, new int[]{12}, null);
        assertEquals(1200, store.read(2, 1)[0]);
        assertEquals(75, store.read(3, 1)[0]);
        assertEquals(42, store.read(-1, 1)[0]);
        Phone.choose(103);
        BootTest.waitFor(() -> DCWall.screenState == 5);
        // The listing panel labels category 2 in row 0 and the seconds of category 3 in row 2.
        String[] rows = (String[]) Phone.field(Phone.field(store, "panel"), "rowTexts");
        assertEquals("Rounds: 1200", rows[0]);
        assertEquals("Time challenge: 75 seconds", rows[2]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
    }

    @Test
    public void listMenuTurnsPagesAndGoesBack() throws Exception {
        Phone.choose(104);
        BootTest.waitFor(() -> DCWall.screenState == 6);
        assertEquals(6, DCWall.screenState);
        // Digit 6 turns to page 1. Digit 4 twice goes back to page 0 and then to page 3, so the
        // page index wraps around.
        Phone.pressDigit('6');
        assertEquals(1, Phone.field(ListMenu.class, "page"));
        Phone.pressDigit('4');
        Phone.pressDigit('4');
        assertEquals(3, Phone.field(ListMenu.class, "page"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
    }

    @Test
    public void buyOfferIsRefusedAndTheGameStaysATrial() throws Exception {
        ResourceHelper gate = GameScreen.getSharedHelper();
        assertEquals("Buy the full game", gate.getTitle());
        // Command 212 opens the offer in screen state 8. The first left soft press shows text 265,
        // and the second returns to the menu with the trial flag still set and the gate in mode 4.
        Phone.choose(212);
        BootTest.waitFor(() -> DCWall.screenState == 8);
        Phone.press(Phone.SOFT_LEFT);
        String[] texts = (String[]) Phone.field(Phone.field(gate, "panel"), "rowTexts");
        assertEquals(GameScreen.readString(265), texts[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(2);
        assertTrue((Boolean) Phone.field(DCWall.class, "isTrialMode"));
        assertEquals(4, gate.getMode());
    }

    @Test
    public void noAppStringOrRecordPassesTheGate() throws Exception {
        String[] app = (String[]) Phone.field(GameScreen.class, "appStrings");
        String[] kept = app.clone();
        try {
            // With every app string set to "1" and a "full" record written, a new gate still
            // reports mode 4 and allows action 3. The finally block copies the strings back into
            // the same array.
            for (int i = 0; i < app.length; ++i) {
                app[i] = "1";
            }
            GameScreen.writeRecordWithFlag("full", new byte[]{1}, 1);
            ResourceHelper gate = new ResourceHelper();
            assertEquals(4, gate.getMode());
            assertTrue(gate.requestAction(3));
        } finally {
            System.arraycopy(kept, 0, app, 0, app.length);
        }
    }

    @Test
    public void trialKeepsSettingsButWritesNoProgress() throws Exception {
        // Both records are first written with null data. After saveGameState, only "s" holds data,
        // and action 5 is refused.
        GameScreen.writeRecordWithFlag("g", null, 1);
        GameScreen.writeRecordWithFlag("s", null, 1);
        DCWall.saveGameState();
        assertNull(GameScreen.readRecord("g"));
        assertNotNull(GameScreen.readRecord("s"));
        assertFalse(GameScreen.getSharedHelper().requestAction(5));
    }
}
