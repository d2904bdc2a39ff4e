import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Starts DCWall in MicroEmulator's headless host, as the phone would, and watches its game thread.
 */
public class BootTest {
    static void startHeadless() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DCWall"});
    }

    static int loaderProgress() throws Exception {
        Field queue = DCWall.class.getDeclaredField("commandQueue");
        queue.setAccessible(true);
        return ((int[]) queue.get(null))[1];
    }

    @Test
    public void gameThreadRunsTheBootLoader() throws Exception {
        startHeadless();
        long end = System.currentTimeMillis() + 10000;
        while (loaderProgress() < 20 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GameMidlet.getInstance() instanceof DCWall);
        assertEquals(0, DCWall.screenState);
        assertTrue("loader progress " + loaderProgress(), loaderProgress() >= 20);
    }
}
