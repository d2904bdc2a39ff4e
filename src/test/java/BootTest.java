import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Starts DCWall in MicroEmulator's headless host, as the phone would, and watches its game thread.
 */
public class BootTest {
    static Throwable failure;

    /**
     * Starts the MIDlet and waits until the boot loader has shown the sound prompt (screen 1),
     * declining the trial's offer to buy the full game on the way.
     */
    static void startHeadless() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure = e);
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DCWall"});
        waitFor(() -> DCWall.screenState == 8 || DCWall.screenState == 1 && DCWall.currentScreenIndex == 1);
        if (DCWall.screenState == 8) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        waitFor(() -> DCWall.screenState == 1 && DCWall.currentScreenIndex == 1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (failure != null) {
            throw new AssertionError("the game failed", failure);
        }
    }

    static int loaderProgress() throws Exception {
        Field queue = DCWall.class.getDeclaredField("commandQueue");
        queue.setAccessible(true);
        return ((int[]) queue.get(null))[1];
    }

    @Test
    public void bootLoaderRunsToTheSoundPrompt() throws Exception {
        startHeadless();
        assertNull(failure);
        assertTrue(GameMidlet.getInstance() instanceof DCWall);
        assertEquals(100, loaderProgress());
        assertEquals(1, DCWall.screenState);
        assertEquals(1, DCWall.currentScreenIndex);
    }
}
