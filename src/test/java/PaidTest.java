/*
 * Runs the full game by answering every purchase check as paid, then drives one long scenario.
 * Progress with a round in play is saved only outside debug mode. It is read back after a restart
 * made through the midlet's menu action 2, and the round then resumes with its lives, score and
 * level base. Finally the reset on screen 18 clears the best level only after the left soft key
 * confirms. Private DCWall fields are written by reflection through set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The full game, reached only here: test code sets the store stand-in to paid.
 */
public class PaidTest {
    /**
     * Writes a private static field of DCWall by name; the null receiver only works for static
     * fields.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = DCWall.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void fullGameKeepsProgressAcrossARestartResumesARoundAndResetsAfterConfirming() throws Exception {
        // Replaced before booting, because the checks right after the start expect the game to be
        // out of trial mode.
        Billing.service = new Billing() {
            public boolean isPaid() {
                return true;
            }
        };
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.field(DCWall.class, "isTrialMode"));
        assertNull(GameScreen.getSharedHelper().getTitle());
        // progress with a round to resume: the third, with 3 lives and 1234 points
        DCWall.bestLevel = 7;
        set("firstTime", false);
        set("firstRunFlag", false);
        set("levelLives", 3);
        set("levelScore", 1234);
        DCWall.roundLevelBase = 10;
        // debug mode saves none of it
        DCWall.debugMode = true;
        // Record "g" is first written as null with flag 1, so that reading null afterwards shows
        // that debug mode wrote nothing, and not that an old record was left over.
        GameScreen.writeRecordWithFlag("g", null, 1);
        DCWall.saveGameState();
        assertNull(GameScreen.readRecord("g"));
        DCWall.debugMode = false;
        DCWall.saveGameState();
        assertNotNull(GameScreen.readRecord("g"));

        // the game starts again, as the phone starts it, and reads its progress back
        DCWall.bestLevel = 0;
        set("levelLives", 5);
        set("levelScore", 0);
        // Scrambled before the restart so that the checks after it can only pass by reading the
        // saved record.
        DCWall.roundLevelBase = 0;
        synchronized (GameMidlet.getInstance()) {
            // Restarts the game as the phone does, under the midlet's monitor; the game comes back
            // to the sound prompt on screen 1.
            GameMidlet.getInstance().onMenuAction(2);
        }
        Phone.waitScreen(1);
        Phone.toMainMenu(Phone.SOFT_LEFT);
        assertEquals(7, DCWall.bestLevel);
        Phone.choose(200);
        Phone.waitScreen(20);
        // Command 200 opens screen 20, whose command 204 resumes the saved round, seen as screen
        // state 3 with engine state 4.
        Phone.choose(204);
        BootTest.waitFor(() -> DCWall.screenState == 3 && GameEngine.state == 4);
        assertEquals(3, GameEngine.livesLeft);
        assertEquals(1234, GameEngine.totalScore);
        assertEquals(10, DCWall.roundLevelBase);
        // The right soft key pauses to screen 4, and a second press quits to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);

        Phone.choose(5);
        Phone.waitScreen(5);
        // Screen 18 asks before resetting: the right soft key backs out and the best level stays
        // 7, while the left confirms and clears it to 0.
        Phone.choose(18);
        Phone.waitScreen(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(5);
        assertEquals(7, DCWall.bestLevel);
        Phone.choose(18);
        Phone.waitScreen(18);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(5);
        assertEquals(0, DCWall.bestLevel);
    }
}
