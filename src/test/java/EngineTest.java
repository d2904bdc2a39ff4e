/*
 * Plays DCWall's four menu modes end to end through the Phone helpers, and checks engine rules
 * such as tile hits, lost lives, level ends and the career score directly on GameEngine's static
 * fields. The class setup reaches the main menu (screen 2), sets two milestone flags, makes a
 * round trip through screen 8 and loads the sprites of stages 0 to 3. Mode tests enter play
 * through startMode, and the After hook walks the result screens back to the main menu, so each
 * test begins and ends there. Engine-level tests synchronize on the GameMidlet instance while they
 * set state and call tick themselves. Every test shares the same static state, so flags one test
 * changes stay set for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four modes played from DCWall's menu, and the rules they rest on.
 */
public class EngineTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(Phone.SOFT_LEFT);
        // Rows 3 and 4 of the main menu must still be locked before the milestone flags below are
        // set.
        boolean[] locked = (boolean[]) Phone.field(Phone.screen(2), "rowLocked");
        assertTrue(locked[3] && locked[4]);
        // the milestones that unlock the time challenge and random levels are reached
        boolean[] achieved = (boolean[]) Phone.field(DCWall.class, "milestoneReached");
        // The array from Phone.field is changed in place; indices 2 and 4 are the milestones the
        // mode tests for modes 3 and 4 depend on.
        achieved[2] = true;
        achieved[4] = true;
        // A round trip through screen 8, left with the right soft key, brings play back to the
        // main menu before any test runs.
        Phone.choose(8);
        Phone.waitScreen(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
        // The bounds are inclusive, so four stages are loaded, covering the stages 0 to 2 that
        // playOn uses below.
        for (int stage = 0; stage <= 3; ++stage) {
            Effects.loadStageSprites(stage);
        }
    }

    @After
    public void afterTheGame() throws Exception {
        backToTheMainMenu();
    }

    /**
     * Through the result, achievement and continue screens back to the main menu.
     */
    static void backToTheMainMenu() throws Exception {
        // At most 20 polls of 200 ms, about four seconds; the waitScreen call after the loop makes
        // the final check. States other than 1 are only waited out.
        for (int i = 0; i < 20 && !(DCWall.screenState == 1 && DCWall.currentScreenIndex == 2); ++i) {
            // On screen 25, modes 1 and 2 take command 210, and the other modes take the right
            // soft key, since in the time challenge the left soft key plays again.
            if (DCWall.screenState == 1 && DCWall.currentScreenIndex == 25) {
                if (DCWall.gameMode == 1 || DCWall.gameMode == 2) {
                    Phone.choose(210);
                } else {
                    Phone.press(Phone.SOFT_RIGHT);
                }
            } else if (DCWall.screenState == 1) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Thread.sleep(200);
        }
        Phone.waitScreen(2);
    }

    /**
     * Picks a mode from the main menu, declines the offer and the hints, takes the easy
     * difficulty where it is asked, and waits for play.
     */
    static void startMode(int command) throws Exception {
        Phone.waitScreen(2);
        Phone.choose(command);
        // Up to 50 polls of 200 ms while play has not begun (state 4). The && binds tighter than
        // ||, so the first branch covers screen state 8 or screen 19.
        for (int i = 0; i < 50 && GameEngine.state != 4; ++i) {
            if (DCWall.screenState == 8 || DCWall.screenState == 1 && DCWall.currentScreenIndex == 19) {
                Phone.press(Phone.SOFT_RIGHT);
            } else if (DCWall.screenState == 1 && DCWall.currentScreenIndex == 20) {
                // normal, hard and expert are locked until their milestones
                boolean[] achieved = (boolean[]) Phone.field(DCWall.class, "milestoneReached");
                boolean[] locked = (boolean[]) Phone.field(Phone.screen(20), "rowLocked");
                // Rows 2, 3 and 4 of the difficulty screen must be locked exactly when milestones
                // 0, 1 and 3 are not reached; for example, with only milestone 0 set, the expected
                // row is {false, true, true}.
                assertArrayEquals(new boolean[]{!achieved[0], !achieved[1], !achieved[3]}, new boolean[]{locked[2], locked[3], locked[4]});
                Phone.choose(205);
            } else if (DCWall.screenState == 1 && DCWall.currentScreenIndex == 21) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Thread.sleep(200);
        }
        // If the loop ran out before play began, the test fails here rather than in later steps.
        assertEquals(3, DCWall.screenState);
        assertEquals(4, GameEngine.state);
    }

    @Test
    public void aRoundCountsUpUnlocksAndGoesOnUntilTheLivesEnd() throws Exception {
        // a player who has unlocked nothing yet but these two modes
        Arrays.fill((int[]) Phone.field(DCWall.class, "achievementState"), 0);
        boolean[] achieved = (boolean[]) Phone.field(DCWall.class, "milestoneReached");
        // Clearing milestones 0, 1 and 3 makes startMode expect normal, hard and expert all
        // locked.
        achieved[0] = achieved[1] = achieved[3] = false;
        // Snapshots of the saved counters, so that the statistics rows can be checked as one
        // higher at the end.
        int games = GameEngine.playCount;
        int rounds = GameEngine.roundTally;
        startMode(200);
        assertEquals(1, DCWall.gameMode);
        int cleared = GameEngine.clearCount;
        // Autoplay clears level 0 on its own; the synchronized block then drives the rest of the
        // round by hand.
        assertTrue(Autoplay.play(20000, true, () -> GameEngine.currentLevel == 1));
        synchronized (GameMidlet.getInstance()) {
            // Levels 1 to levelSpan - 2 are cleared with the bonus waited out. With levelSpan 10,
            // this covers levels 1 to 8, and level 9 is the last.
            for (int level = 1; level < GameEngine.levelSpan - 1; ++level) {
                // A short wait for play to resume on the next level before its tiles are cut down.
                Autoplay.play(100, false, () -> GameEngine.state == 4);
                clearTheLevel();
            }
            // the last level's bonus runs in DCWall's frames, which end the round
            Autoplay.play(100, false, () -> GameEngine.state == 4);
            breakTheLastTile();
        }
        // One clear for level 0, levelSpan - 2 from the loop and one for the last level add up to
        // levelSpan.
        assertEquals(cleared + GameEngine.levelSpan, GameEngine.clearCount);
        // the round's result counts the career score up, then the new achievements and milestone
        Phone.waitScreen(24);
        // The career total is counted up on screen 24 until barState reaches 6, and then it must
        // equal getScore().
        BootTest.waitFor(() -> DCWall.barState == 6, 30000);
        assertEquals(GameEngine.getScore(), Phone.field(DCWall.class, "totalScore"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(29);
        resultsUntil(32);
        assertEquals(GameScreen.readString(289), ((String[]) Phone.field(Phone.screen(32), "rowTexts"))[0]);
        // the next round follows, and goes on until the lives run out
        Phone.press(Phone.SOFT_LEFT);
        // The second round starts levelSpan levels further on, which roundLevelBase records.
        BootTest.waitFor(() -> DCWall.screenState == 3 && GameEngine.state == 4);
        assertEquals(GameEngine.levelSpan, DCWall.roundLevelBase);
        assertTrue(Autoplay.loseAllLives());
        Phone.waitScreen(23);
        backToTheMainMenu();
        // Commands 14 and 15 open screen 15, where row 1 shows the games played and row 8 the
        // rounds finished; only the first round was finished, so both counters are one higher.
        Phone.choose(14);
        Phone.waitScreen(14);
        Phone.choose(15);
        Phone.waitScreen(15);
        String[] lines = (String[]) Phone.field(Phone.screen(15), "rowTexts");
        assertEquals(GameScreen.fillPlaceholders(GameScreen.readString(267), new String[]{"" + (games + 1)}), lines[1]);
        assertEquals(GameScreen.fillPlaceholders(GameScreen.readString(278), new String[]{"" + (rounds + 1)}), lines[8]);
        // Two right soft presses back out to screen 14 and then to the main menu, which the After
        // hook waits for.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(14);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /**
     * Through the result and achievement screens to screen n.
     */
    private static void resultsUntil(int n) throws Exception {
        // Same polling as backToTheMainMenu, but it only ever presses the left soft key and stops
        // at screen n.
        for (int i = 0; i < 20 && !(DCWall.screenState == 1 && DCWall.currentScreenIndex == n); ++i) {
            if (DCWall.screenState == 1) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Thread.sleep(200);
        }
        Phone.waitScreen(n);
    }

    @Test
    public void stagesCountAClearedStageAndUseUpTheContinues() throws Exception {
        startMode(201);
        assertEquals(2, DCWall.gameMode);
        assertEquals(0, DCWall.levelsPlayed);
        // no capsule brings a life on the way, so the stage is cleared with the lives it began with
        GameEngine.enabledTypes[1] = false;
        assertTrue(Autoplay.play(20000, true, () -> GameEngine.resetPending));
        GameEngine.enabledTypes[1] = true;
        // levelsPlayed becoming 1 with play running again shows that the cleared stage was counted
        // and the next stage began.
        BootTest.waitFor(() -> DCWall.levelsPlayed == 1 && GameEngine.state == 4);
        assertEquals(1, DCWall.levelsPlayed);
        assertTrue(GameEngine.totalScore >= 1000);
        assertEquals(5, GameEngine.livesLeft);
        // the run and its continues go on from the stage reached, four in all; then the game is over
        for (int left = 3; left > 0; --left) {
            assertTrue(Autoplay.loseAllLives());
            resultsUntil(25);
            String continueRow = ((String[]) Phone.field(Phone.screen(25), "rowTexts"))[0];
            assertEquals(GameScreen.fillPlaceholders(GameScreen.readString(212), new String[]{"" + left}), continueRow);
            Phone.choose(211);
            BootTest.waitFor(() -> DCWall.screenState == 3 && GameEngine.state == 4);
            assertEquals(1, DCWall.levelsPlayed);
        }
        // The fourth loss leads to screen 26 instead of the continue screen.
        assertTrue(Autoplay.loseAllLives());
        resultsUntil(26);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void timeChallengeEndsWithTheLivesInSecondsAndIsPlayedAgainOrQuit() throws Exception {
        // normal difficulty is unlocked, hard and expert are not yet
        boolean[] achieved = (boolean[]) Phone.field(DCWall.class, "milestoneReached");
        // Only milestone 0 is set, so startMode expects normal unlocked and hard and expert
        // locked.
        achieved[0] = true;
        achieved[1] = achieved[3] = false;
        startMode(202);
        assertEquals(3, DCWall.gameMode);
        synchronized (GameMidlet.getInstance()) {
            // mode 1's progress leaves the run where the difficulty picked starts it
            Autoplay.playOn(2, 0);
            int speed = GameEngine.playerRows[0][3];
            DCWall.roundLevelBase += 40;
            Autoplay.playOn(2, 0);
            DCWall.roundLevelBase -= 40;
            assertEquals(speed, GameEngine.playerRows[0][3]);
        }
        // Waiting over a second makes sure the result shows a nonzero number of seconds, which the
        // regex below requires.
        Thread.sleep(1200);
        assertTrue(Autoplay.loseAllLives());
        Phone.waitScreen(23);
        // the clock on the field shows the time of the result
        String[] rows = (String[]) Phone.field(Phone.screen(23), "rowTexts");
        assertTrue(rows[0], rows[0].matches("[1-9][0-9]* seconds"));
        // challengeClock divided by 4 with integer division gives the shown seconds; for example,
        // a clock of 10 shows "2 seconds".
        assertEquals(GameEngine.challengeClock / 4 + " seconds", rows[0]);
        resultsUntil(25);
        // On screen 25 in this mode, the left soft key plays again with the lives restored to 5.
        Phone.press(Phone.SOFT_LEFT);
        BootTest.waitFor(() -> DCWall.screenState == 3 && GameEngine.state == 4);
        assertEquals(5, GameEngine.livesLeft);
        // quitting the time challenge asks first
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(35);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(2);
    }

    @Test
    public void randomLevelsShuffleThePalettesAndRecordTheLevelReached() throws Exception {
        // Palette order is copied before the mode starts, so the assertion can see that
        // startMode(203) changed it.
        int[] palettes = Effects.paletteOrder.clone();
        startMode(203);
        assertEquals(4, DCWall.gameMode);
        assertFalse(Arrays.equals(palettes, Effects.paletteOrder));
        assertEquals(0, DCWall.scoreOffset);
        assertTrue(Autoplay.play(20000, true, () -> GameEngine.currentLevel == 1));
        assertTrue(Autoplay.loseAllLives());
        Phone.waitScreen(23);
        StateHelper store = (StateHelper) Phone.field(DCWall.class, "scoreStore");
        // currentLevel was 1 when the lives ran out, and category 4 of the score store holds 2.
        assertEquals(2, store.read(4, 1)[0]);
    }

    @Test
    public void tilesLoseAHitPerBounceAndGreyTilesStay() {
        synchronized (GameMidlet.getInstance()) {
            // Stage 1 of game type 0 provides a type 4 tile; leaveOnly makes it the only tile in
            // play.
            Autoplay.playOn(0, 1);
            int strong = Autoplay.slotOfType(4);
            Autoplay.leaveOnly(strong);
            int left = GameEngine.hudTarget;
            Autoplay.shootAt(strong);
            // The first hit leaves the tile standing with its state dropped to 0, and the ball has
            // bounced back down.
            assertEquals(0, GameEngine.tileState(GameEngine.tileWords[strong]));
            assertTrue(GameEngine.isTileActive(GameEngine.tileWords[strong]));
            assertTrue(GameEngine.playerRows[0][3] > 0);
            Autoplay.shootAt(strong);
            assertFalse(GameEngine.isTileActive(GameEngine.tileWords[strong]));
            // The HUD count drops by one only after a further tick.
            GameEngine.tick(50);
            assertEquals(left - 1, GameEngine.hudTarget);

            // Stage 2 provides a grey tile (type 2), which must survive two hits while the ball
            // still bounces off it.
            Autoplay.playOn(0, 2);
            int grey = Autoplay.slotOfType(2);
            Autoplay.leaveOnly(grey);
            Autoplay.shootAt(grey);
            Autoplay.shootAt(grey);
            assertTrue(GameEngine.isTileActive(GameEngine.tileWords[grey]));
            assertTrue(GameEngine.playerRows[0][3] > 0);
        }
    }

    @Test
    public void everyLevelHoldsOnlyTilesThatEffectsDraws() {
        synchronized (GameMidlet.getInstance()) {
            // Stage mode is checked for 61 stages, one level each; game types 1 to 3 are each
            // checked over a full span of levels.
            DCWall.difficulty = 1;
            for (int stage = 0; stage < 61; ++stage) {
                GameEngine.gameType = 0;
                GameEngine.setStage(stage);
                assertDrawn(1);
            }
            for (int gameType = 1; gameType <= 3; ++gameType) {
                Autoplay.playOn(gameType, 0);
                assertDrawn(GameEngine.levelSpan);
            }
        }
    }

    /**
     * Effects draws power tiles alone in power levels, unit tiles alone in unit levels, and markers
     * in the plain levels of every mode but the stages.
     */
    private static void assertDrawn(int levels) {
        for (int level = 0; level < levels; ++level) {
            int[] data = GameEngine.levelData[level];
            // data[7] is the first tile slot of the level and data[1] the number of its tiles.
            for (int i = data[7]; i < data[7] + data[1]; ++i) {
                int type = GameEngine.tileType(GameEngine.tileWords[i]);
                // Class 1 levels allow types 7 to 10 and class 2 levels allow types 12 to 14.
                // Other levels allow types 2 to 5, and types 1 and 6 only in class 0 when the game
                // type is not 0. For example, a type 6 tile in stage mode fails.
                boolean drawn = data[0] == 1 ? type >= 7 && type <= 10 : data[0] == 2 ? type >= 12 && type <= 14
                    : type >= 2 && type <= 5 || data[0] == 0 && GameEngine.gameType != 0 && (type == 1 || type == 6);
                assertTrue("tile type " + type + " in class " + data[0] + ", game type " + GameEngine.gameType, drawn);
            }
        }
    }

    @Test
    public void aBallPastThePaddleCostsALife() {
        synchronized (GameMidlet.getInstance()) {
            Autoplay.playOn(0, 0);
            int[] ball = GameEngine.playerRows[0];
            // Positions are held shifted left by 8 bits. The paddle sits at the left edge while
            // the ball falls at speed 40, 10 pixels below the paddle's row near the right edge, so
            // it cannot be caught.
            GameEngine.laneRows[0][4] = GameEngine.leftEdge << 8;
            ball[4] = GameEngine.rightEdge - 10 << 8;
            ball[5] = GameEngine.laneRows[0][5] + (10 << 8);
            ball[2] = 0;
            ball[3] = 40;
            GameEngine.tick(50);
            GameEngine.tick(50);
            // Two ticks cost one life and leave 4. The ball is stopped 8 pixels above the paddle's
            // row, and play goes on without ending the level.
            assertEquals(4, GameEngine.livesLeft);
            assertEquals(0, ball[3]);
            assertEquals(GameEngine.laneRows[0][5] - (8 << 8), ball[5]);
            assertEquals(4, GameEngine.state);
            assertFalse(GameEngine.levelFinished);
        }
    }

    /**
     * Leaves one tile of the current level, breaks it and waits out the bonus.
     */
    private static void clearTheLevel() throws Exception {
        breakTheLastTile();
        // Up to 60 ticks of 50 ms, three seconds of game time, until the level ends or word 1 of
        // the ball's row turns nonzero.
        for (int t = 0; t < 60 && !GameEngine.resetPending && GameEngine.playerRows[0][1] == 0; ++t) {
            GameEngine.tick(50);
        }
    }

    private static void breakTheLastTile() throws Exception {
        // The tile left is type 7 when GameEngine.mode is 1 and type 3 otherwise.
        int last = Autoplay.slotOfType(GameEngine.mode == 1 ? 7 : 3);
        Autoplay.leaveOnly(last);
        // tilesLeft is forced to 1, so breaking this one tile ends the level whatever the count
        // was.
        java.lang.reflect.Field left = GameEngine.class.getDeclaredField("tilesLeft");
        left.setAccessible(true);
        left.setInt(null, 1);
        // Key code 53 is the MIDP code of the 5 key; it is sent with state 0 and then 1 before the
        // shot.
        GameEngine.onKeyState(0, 53);
        GameEngine.onKeyState(1, 53);
        Autoplay.shootAt(last);
        assertEquals(3, GameEngine.state);
    }

    @Test
    public void theLastLevelOfARoundAndEveryStageEndWithResetPending() throws Exception {
        synchronized (GameMidlet.getInstance()) {
            Autoplay.playOn(1, 0);
            // Starting from the second-to-last level, clearing it only advances currentLevel, and
            // the two ticks of 50 and 800 ms bring play back.
            GameEngine.currentLevel = GameEngine.levelSpan - 2;
            clearTheLevel();
            assertFalse(GameEngine.resetPending);
            assertEquals(GameEngine.levelSpan - 1, GameEngine.currentLevel);
            GameEngine.tick(50);
            GameEngine.tick(800);
            assertEquals(4, GameEngine.state);
            clearTheLevel();
            // Only the last level of a round sets resetPending, with state 1; a stage's single
            // level sets it with state 3.
            assertTrue(GameEngine.resetPending);
            assertEquals(1, GameEngine.state);

            Autoplay.playOn(0, 0);
            assertFalse(GameEngine.resetPending);
            clearTheLevel();
            assertTrue(GameEngine.resetPending);
            assertEquals(3, GameEngine.state);
            // resetPending and state 1 are put back by hand after the stage case.
            GameEngine.resetPending = false;
            GameEngine.state = 1;
        }
    }

    @Test
    public void careerScoreComesFromTheSavedCountersAlone() {
        synchronized (GameMidlet.getInstance()) {
            GameEngine.resetAll();
            assertEquals(0, GameEngine.getScore());
            GameEngine.totalScore = 5000;
            // totalScore does not feed the career score.
            assertEquals(0, GameEngine.getScore());
            GameEngine.clearCount = 2;
            GameEngine.firstGradeCount = 30;
            GameEngine.roundTally = 1;
            // 2 clears, 30 first grades and 1 round make 120 in all, and resetAll brings it back
            // to 0.
            assertEquals(40 + 30 + 50, GameEngine.getScore());
            GameEngine.resetAll();
            assertEquals(0, GameEngine.getScore());
        }
    }
}
