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
        Phone.waitScreen(1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to ten seconds, or ms, for the condition; the test fails when it does not come, or
     * when the game thread fails.
     */
    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 10000);
    }

    static void waitFor(Condition condition, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds() && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (failure != null) {
            throw new AssertionError("the game failed", failure);
        }
        if (!condition.holds()) {
            throw new AssertionError("not reached in " + ms + " ms; state " + DCWall.screenState + ", screen "
                + DCWall.currentScreenIndex + ", engine state " + GameEngine.state);
        }
    }
}
