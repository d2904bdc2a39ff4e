/*
 * Checks capsules, the powers they grant and the counters they feed by setting GameEngine's arrays
 * directly and ticking the engine by hand. Each test plays a layout through Autoplay, parks the
 * ball out of the way, drops a capsule straight onto the bottom paddle with catchCapsule, and then
 * reads lane bits, Effects flags and counters. The speed helper measures the ball by sending it
 * down for one tick and parks it again, so it can be called between steps. Every test runs
 * synchronized on the GameMidlet instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Capsules, the powers they bring, the counters they feed and the hints, on the engine as DCWall
 * drives it.
 */
public class ItemTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        for (int stage = 0; stage <= 3; ++stage) {
            Effects.loadStageSprites(stage);
        }
    }

    /**
     * Play on the layout, with the ball launched and then stopped low at the left, out of the way.
     */
    private static void playParked(int gameType, int stage) {
        Autoplay.playOn(gameType, stage);
        park();
    }

    private static void park() {
        int[] ball = GameEngine.playerRows[0];
        // The ball is stopped, 2 pixels in from the left edge and 30 pixels above the paddle's
        // row, in 8-bit fixed point.
        ball[2] = 0;
        ball[3] = 0;
        ball[4] = GameEngine.leftEdge + 2 << 8;
        ball[5] = GameEngine.laneRows[0][5] - (30 << 8);
    }

    /**
     * The ball's speed after one tick on its way down.
     */
    private static int speed() {
        int[] ball = GameEngine.playerRows[0];
        // The ball is sent down at 100 for one tick. The magnitude of its velocity then shows any
        // speed power; for example, an unchanged 100 returns 100.
        ball[3] = 100;
        GameEngine.tick(50);
        int speed = (int) Math.sqrt(ball[2] * ball[2] + ball[3] * ball[3]);
        park();
        return speed;
    }

    /**
     * A capsule of the kind falling onto the bottom paddle, ticked until it is caught.
     */
    private static void catchCapsule(int kind) {
        int[] paddle = GameEngine.laneRows[0];
        // Word 0 holds bit 31 plus the kind shifted to bits 16 and up, and word 2 repeats the
        // kind. The capsule starts 20 pixels above the paddle at the paddle's x.
        GameEngine.enemyRows[0] = new int[]{1 << 31 | kind << 16, 1, kind, 12, paddle[4], paddle[5] - (20 << 8)};
        // Up to 10 ticks (half a second) until the capsule's word 0 clears, which the assertion
        // takes as caught.
        for (int t = 0; t < 10 && GameEngine.enemyRows[0][0] != 0; ++t) {
            GameEngine.tick(50);
        }
        assertEquals(0, GameEngine.enemyRows[0][0]);
    }

    private static void tickFor(int ms) {
        // The tick count is truncated, so 8500 ms gives 170 ticks of 50 ms.
        for (int t = 0; t < ms / 50; ++t) {
            GameEngine.tick(50);
        }
    }

    private static void paddleUnder(int slot) {
        int x = GameEngine.toPixelX(GameEngine.tileX(GameEngine.tileWords[slot]));
        // The paddle is placed 4 pixels left of the tile's pixel x, so shots from it go up into
        // that tile.
        GameEngine.laneRows[0][4] = x - 4 << 8;
    }

    @Test
    public void powerTilesDropCapsulesThatAreCaughtOrLost() {
        synchronized (GameMidlet.getInstance()) {
            playParked(1, 0);
            // On level 2 of game type 1, the type 7 tile is left in play. A type 8 tile's word
            // also gets bit 31 set.
            GameEngine.currentLevel = 2;
            int power = Autoplay.slotOfType(7);
            int other = Autoplay.slotOfType(8);
            Autoplay.leaveOnly(power);
            GameEngine.tileWords[other] |= 1 << 31;
            int picked = GameEngine.pickupCount;
            Autoplay.shootAt(power);
            park();
            int[] capsule = GameEngine.enemyRows[0];
            assertEquals(3, capsule[2]);
            // the paddle keeps away: the capsule falls past it and is gone
            for (int t = 0; t < 400 && capsule[0] != 0; ++t) {
                // The paddle stays on the far side of the capsule: at the right edge minus 32
                // pixels while the capsule is left of 90 pixels, and at the left edge otherwise.
                // This runs for up to 400 ticks.
                GameEngine.laneRows[0][4] = capsule[4] < 90 << 8 ? GameEngine.rightEdge - 32 << 8 : GameEngine.leftEdge << 8;
                GameEngine.tick(50);
            }
            assertEquals(0, capsule[0]);
            assertEquals(picked, GameEngine.pickupCount);

            catchCapsule(3);
            assertEquals(picked + 1, GameEngine.pickupCount);
            // Catching kind 3 counts one pickup, sets bit 3 of the paddle's flags and turns on
            // slowMode.
            assertTrue((GameEngine.laneRows[0][2] & 1 << 3) != 0);
            assertTrue(Effects.slowMode);
        }
    }

    @Test
    public void timedPowersChangePlayAndRunOut() {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 0);
            int normal = speed();
            catchCapsule(3);
            // Kind 3 cuts the speed to 60 percent, within 2; for example, 100 becomes 60.
            assertEquals(normal * 60 / 100, speed(), 2);
            catchCapsule(17);
            // Kind 17 widens both paddle rows from 32 to 48 pixels.
            assertEquals(48 << 8, GameEngine.laneRows[0][14]);
            assertEquals(48 << 8, GameEngine.laneRows[1][14]);
            tickFor(8500);
            // the icons blink in the last two seconds
            assertTrue((GameEngine.hiddenMask & (1 << 3 | 1 << 17)) != 0);
            // Ten seconds after the catches, both power bits are cleared, and the width and speed
            // are back.
            tickFor(1500);
            assertEquals(0, GameEngine.laneRows[0][2] & (1 << 3 | 1 << 17));
            assertFalse(Effects.slowMode);
            assertEquals(32 << 8, GameEngine.laneRows[0][14]);
            assertEquals(normal, speed(), 2);
        }
    }

    @Test
    public void laserAndGrappleWearDownTiles() {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 1);
            int strong = Autoplay.slotOfType(4);
            Autoplay.leaveOnly(strong);
            paddleUnder(strong);
            catchCapsule(8);
            assertTrue(Effects.laserMode);
            // Key 53 fires the laser once; one beam hit brings the strong tile's state to 0
            // without breaking it.
            GameEngine.onKeyState(0, 53);
            assertTrue(GameEngine.beamRows[0][0] != 0);
            assertEquals(0, GameEngine.tileState(GameEngine.tileWords[strong]));
            tickFor(10000);
            assertEquals(0, GameEngine.beamRows[0][0]);
            assertFalse(Effects.laserMode);

            paddleUnder(strong);
            catchCapsule(5);
            int byPowers = GameEngine.fourthGradeCount;
            // With kind 5 the same key shoots the grapple. Within 1.5 s it breaks the tile, and
            // fourthGradeCount rises by one.
            GameEngine.onKeyState(0, 53);
            assertTrue(GameEngine.grappleRows[0][0] != 0);
            tickFor(1500);
            assertEquals(0, GameEngine.grappleRows[0][0]);
            assertFalse(GameEngine.isTileActive(GameEngine.tileWords[strong]));
            assertEquals(byPowers + 1, GameEngine.fourthGradeCount);
        }
    }

    @Test
    public void bombBreaksTheTilesAroundTheNextHit() {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 0);
            catchCapsule(12);
            assertTrue(Effects.bombMode);
            int byPowers = GameEngine.fourthGradeCount;
            // the middle tile of the bottom row is hit: it breaks with its neighbours beside it
            // and in the row above, three wide tiles a row
            GameEngine.playerRows[0][4] = GameEngine.toPixelX(5) + 8 << 8;
            GameEngine.playerRows[0][5] = GameEngine.toPixelY(4) + 2 << 8;
            GameEngine.playerRows[0][3] = -40;
            tickFor(150);
            assertFalse(Effects.bombMode);
            assertEquals(0, GameEngine.laneRows[0][2] & 1 << 12);
            // Six tiles break: the tile hit, its two neighbours, and three tiles in the row above.
            assertEquals(byPowers + 6, GameEngine.fourthGradeCount);
        }
    }

    @Test
    public void hazardSparkCostsPointsWhenThePaddleIsUnderIt() {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 0);
            GameEngine.totalScore = 2000;
            catchCapsule(11);
            int[] hazard = GameEngine.hazardRows[0];
            // Bits 16 to 23 of the hazard word go from 0 to 1 after one second.
            assertEquals(0, hazard[0] >> 16 & 255);
            tickFor(1000);
            assertEquals(1, hazard[0] >> 16 & 255);
            // the field is drawn every frame, and the strike leaves the tiles on it
            Image field = Image.createImage(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            for (int t = 0; t < 200 && hazard[0] != 0; ++t) {
                // The paddle follows the hazard 8 pixels to its left until the hazard clears,
                // which takes 500 points off 2000.
                GameEngine.laneRows[0][4] = hazard[1] - (8 << 8);
                GameEngine.tick(50);
                Effects.draw(field.getGraphics(), field.getWidth(), field.getHeight());
            }
            assertEquals(0, hazard[0]);
            assertEquals(1500, GameEngine.totalScore);
            for (int t = 0; t < 20; ++t) {
                GameEngine.tick(50);
                Effects.draw(field.getGraphics(), field.getWidth(), field.getHeight());
            }
            int word = GameEngine.tileWords[Autoplay.slotOfType(3)];
            int[] rgb = new int[12 * 15];
            // A 12 by 15 pixel area at a type 3 tile's position is read back. Any pixel that
            // differs from the one at (5, 5) counts as the tile being drawn.
            field.getRGB(rgb, 0, 12, GameEngine.toPixelX(GameEngine.tileX(word)), GameEngine.toPixelY(GameEngine.tileY(word)), 12, 15);
            boolean drawn = false;
            for (int i = 0; i < rgb.length; ++i) {
                drawn |= rgb[i] != rgb[5 * 12 + 5];
            }
            assertTrue(drawn);
        }
    }

    @Test
    public void magnetGrowsStrongerWithEachCatch() throws Exception {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 0);
            catchCapsule(9);
            assertEquals(1, Phone.field(Effects.class, "magnetLevel"));
            catchCapsule(9);
            catchCapsule(9);
            catchCapsule(9);
            // Four catches leave magnetLevel at 3, so the level stops there.
            assertEquals(3, Phone.field(Effects.class, "magnetLevel"));
            assertTrue(Effects.magnetMode);
            // a ball that the magnet draws sideways still comes down to the paddle under it
            int[] ball = GameEngine.playerRows[0];
            // A ball with a sideways speed of 40 and a small downward speed of 4 is followed by
            // the paddle until its vertical speed turns negative, for up to 400 ticks.
            ball[2] = 40;
            ball[3] = 4;
            for (int t = 0; t < 400 && ball[3] > 0; ++t) {
                GameEngine.laneRows[0][4] = ball[4] - (8 << 8);
                GameEngine.tick(50);
            }
            assertTrue(ball[3] < 0);
        }
    }

    @Test
    public void markerTilesCountTowardsTheSpecialAchievement() {
        synchronized (GameMidlet.getInstance()) {
            playParked(1, 0);
            GameEngine.currentLevel = 1;
            int marker = Autoplay.slotOfType(1);
            int special = GameEngine.specialCount;
            Autoplay.shootAt(marker);
            // One shot at a type 1 tile adds one to specialCount, and unlockAchievements(6) must
            // return 10.
            assertEquals(special + 1, GameEngine.specialCount);
            assertEquals(10, DCWall.unlockAchievements(6));
        }
    }

    @Test
    public void aHintShowsTheFirstTimeOnly() throws Exception {
        synchronized (GameMidlet.getInstance()) {
            playParked(0, 0);
            java.lang.reflect.Field hints = DCWall.class.getDeclaredField("hintsOn");
            hints.setAccessible(true);
            hints.setBoolean(null, true);
            java.lang.reflect.Field open = DCWall.class.getDeclaredField("dialogOpen");
            open.setAccessible(true);
            // a grey tile is hit: its hint opens
            Autoplay.playOn(0, 2);
            int grey = Autoplay.slotOfType(2);
            Autoplay.leaveOnly(grey);
            Autoplay.shootAt(grey);
            // The first hit on the grey tile opens the dialog. After the dialog is closed by hand,
            // a second hit leaves it closed, and hints are switched off again at the end.
            assertTrue(open.getBoolean(null));
            open.setBoolean(null, false);
            Autoplay.shootAt(grey);
            assertFalse(open.getBoolean(null));
            hints.setBoolean(null, false);
        }
    }
}
