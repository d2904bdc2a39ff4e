import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: the MIDlet the phone creates and drives. The first startApp hands the
 * MIDlet to GameScreen, loads the app strings, shows the canvas and starts the game thread, which
 * runs update and then a repaint every frame until exitRequested is set. Later startApp calls, and
 * pauseApp, resume and pause the game through onMenuAction 1 and 0.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    private static GameMidlet instance;
    public boolean exitRequested;
    private Thread thread;
    private boolean paused;
    private long frameStart;
    private int elapsed;

    protected GameMidlet() {
        instance = this;
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public static MIDlet getMidletApp() {
        return instance;
    }

    /**
     * Runs before every record and pack read; the emulator needs no preparation for either.
     */
    public static void prepare() {
    }

    public static void showScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    public static void pumpEvents() {
        Thread.yield();
    }

    public void startApp() {
        if (thread == null) {
            GameScreen.setMidlet(this);
            GameScreen.loadStrings();
            GameScreen.setActive(true);
            onMenuAction(2);
            thread = new Thread(this);
            thread.start();
        } else if (paused) {
            paused = false;
            onMenuAction(1);
        }
    }

    public void pauseApp() {
        if (thread != null && !paused) {
            paused = true;
            GameScreen.updateKeys(0);
            GameScreen.stopMusic();
            onMenuAction(0);
        }
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
        GameScreen.stopMusic();
    }

    public void run() {
        flushFrame();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            elapsed = (int)(now - frameStart);
            frameStart = now;
            synchronized (this) {
                update(elapsed);
            }
            GameScreen.repaintNow();
            try {
                // DCWall drops frames closer than 25 ms: none is, so getElapsed is a frame's time
                Thread.sleep(25);
            } catch (InterruptedException e) {
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Restarts the frame timing, so the time spent before it is not counted in the next frame.
     */
    public void flushFrame() {
        frameStart = System.currentTimeMillis();
        elapsed = 0;
    }

    public int getElapsed() {
        return elapsed;
    }

    public synchronized void handleKey(int key, int type) {
        onKey(key, type);
    }

    public void drawLayer(Graphics g) {
        paint(g);
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void onKey(int key, int type);

    public abstract void onMenuAction(int action);

    public abstract String[][] getSoftKeys();

    public abstract String formatNumber(int n);

    public abstract frameCounter newPanel();
}
