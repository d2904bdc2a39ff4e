import java.util.Random;

/**
 * All the gameplay. A ball bounces between two paddles, one at the bottom of the field (lane 0)
 * and one at the top (lane 1), which '4' and '6' steer together; '5' launches the ball. Tiles
 * on a grid of 12x15 cells break when the ball hits them, some after several hits; grey tiles
 * never break. A level is cleared when no breakable tile is left, and a ball that passes a paddle
 * costs a life. Levels come from a small table of layouts. Everything is static; positions in
 * the row tables are world units, 256 to a screen pixel, and speeds world units per ms. Effects
 * draws the game from the public fields and is told what happens through Effects.handleEvent.
 */
public final class GameEngine {
    /**
     * 1 stopped, and the next tick starts play; 2 the opening reveal; 3 between levels or ending;
     * 4 in play.
     */
    public static int state;
    /**
     * Set by DCWall: 0 the 61 stages, 1 rounds, 2 the time challenge, 3 random levels.
     */
    public static int gameType;
    public static boolean resetPending;
    public static boolean levelFinished;
    /**
     * While the opening runs: DCWall then offers the skip key, which sets skipRequested.
     */
    public static boolean skipOffered;
    public static boolean skipRequested;
    /**
     * Makes the next opening a longer one, once; set for every new session of the game.
     */
    public static boolean introPending;
    public static int totalScore;
    public static int livesLeft;
    public static int stageNumber;
    public static int stagesCleared;
    public static int gameMusic = 65550;
    /**
     * Jingles: level start, ball lost, level cleared.
     */
    public static int[] jingles = {65551, 65552, 65553};
    public static boolean[] enabledTypes = new boolean[22];
    private static final int[] sineTable = new int[256];
    public static Random random = new Random();

    public static int playCount;
    public static int firstGradeCount;
    public static int secondGradeCount;
    public static int thirdGradeCount;
    public static int fourthGradeCount;
    public static int comboCount;
    public static int clearCount;
    public static int bonusTally;
    public static int pickupCount;
    public static int streakRecord;
    public static int specialCount;
    public static int roundTally;

    public static int currentLevel;
    public static int levelSpan = 5;
    /**
     * The current level's class (levelData[level][0]): 0 plain, 1 power tiles (types 7 to 10), 2
     * unit tiles (types 12 to 14), 3 bonus level.
     */
    public static int mode;
    /**
     * One row per loaded level: [0] class, [1] tile count, [6] layout number, [7] first tile slot.
     */
    public static int[][] levelData;
    /**
     * Tiles packed as bits 0-5 column, 6-11 row, 12-15 type, 16-17 size, 18-20 colour, 21-24 state
     * plus 1, bit 31 present.
     */
    public static int[] tileWords;
    public static int leftEdge;
    public static int rightEdge;
    public static boolean linkedLevels;
    public static int eventKind;
    public static int eventId;
    public static boolean markerAFlag;
    public static boolean markerBFlag;
    public static int markerAIndex;
    public static int markerBIndex;
    public static int enemyCount;
    public static int hiddenMask;
    public static int hudScore;
    public static int hudTarget;
    /**
     * The time challenge's clock in quarter seconds: the time its result reports.
     */
    public static int challengeClock;
    public static int animTick;
    public static boolean debugInfo;
    /**
     * Row tables: [0] flags (bit 31 in use, bits 16-23 kind), [1] drawn, [4] and [5] position.
     */
    public static int[][] playerRows;
    public static int[][] laneRows;
    public static int[][] enemyRows;
    public static int[][] grappleRows;
    public static int[][] beamRows;
    public static int[][] hazardRows;
    public static int[][] bombRows;

    private static final int COLUMNS = 14;
    private static final int ROWS = 8;
    private static final int CELL_W = 12;
    private static final int CELL_H = 15;
    private static final int BALL = 8 << 8;
    private static final int PADDLE_H = 6 << 8;
    private static final int ACTIVE = 1 << 31;
    private static final int LEVEL_TILES = COLUMNS * ROWS;
    /**
     * The level layouts, 14 columns by 8 rows. A letter puts a tile with its top-left corner
     * there; '-' marks the cells it covers. a, b, c: plain tiles of size 1, 2 and 3; d: two-hit
     * tile; e: four-hit tile; h: grey tile; A and B: markers. In power levels b becomes a power
     * tile, and in unit levels b, d and e become unit tiles of one, two and four hits; those levels
     * leave the other tiles out. Markers are plain large tiles but in the plain levels of rounds,
     * the time challenge and random levels.
     */
    private static final String[][] LAYOUTS = {
        {"..............",
         ".b-b-b-b-b-b-.",
         ".b-b-b-b-b-b-.",
         ".b-b-b-b-b-b-.",
         "..............",
         "..............",
         "..............",
         ".............."},
        {"..............",
         "...b-b-b-b-...",
         ".b-d-d-d-d-b-.",
         ".b-d-A-d-d-b-.",
         "...b---b-b-...",
         "..............",
         "..............",
         ".............."},
        {"a............a",
         ".b-b-b-b-b-b-.",
         "..h-.b-b-.h-..",
         ".b-b-b-b-b-b-.",
         "..e-e-e-e-e-..",
         "..............",
         "..............",
         ".............."},
        {"..............",
         "..c-..c-..c-..",
         "..--..--..--..",
         "..b-b-B-b-b-..",
         "..d-d---d-d-..",
         "..............",
         "..............",
         ".............."},
        {"..............",
         ".h-b-b-b-b-h-.",
         ".b-e-d-d-e-b-.",
         ".b-d-A-B-d-b-.",
         ".b-d-----d-b-.",
         ".h-b-b-b-b-h-.",
         "..............",
         ".............."},
        {"..............",
         "aaaaaaaaaaaaaa",
         "b-b-b-b-b-b-b-",
         ".d-d-d-d-d-d-.",
         "..e-e-e-e-e-..",
         "...h-....h-...",
         "..............",
         ".............."},
        {"..............",
         ".b-.b-.b-.b-..",
         "..b-.b-.b-.b-.",
         ".d-.d-.d-.d-..",
         "..d-.d-.d-.d-.",
         ".b-.b-.b-.b-..",
         "..............",
         ".............."},
        {"..............",
         "....c-c-c-....",
         "....------....",
         ".b-b-e-e-b-b-.",
         ".b-h-b-b-h-b-.",
         ".....A-.......",
         ".....--.......",
         ".............."}};
    private static int fieldTop;
    private static int topLaneY;
    private static int bottomLaneY;
    private static int levelCount;
    private static int tilesLeft;
    private static int phaseTime;
    private static int openingTime;
    private static boolean ballHeld;
    private static int heldKeys;
    private static int flight;
    private static int animMs;
    private static boolean roundOver;
    /**
     * The rounds of this run of the time challenge or random levels that are over.
     */
    private static int runRounds;
    private static final int POWER_MS = 10000;
    /**
     * Time left of each timed power, by item kind.
     */
    private static int[] powerTime = new int[22];
    private static int magnetLevel;
    private static int hooks;
    private static boolean guard;
    private static boolean bombArmed;
    private static int beamTime;
    private static int hazardTime;
    /**
     * The hint shown the first time each item kind falls, by kind; -1 for none.
     */
    private static final int[] itemHints = {8, 9, -1, 14, 3, 7, 4, 6, 10, 17, 5, 11, 18, -1, 20, 21, 22, 23, 24, 26, 27,
        28};

    static {
        for (int i = 0; i < 256; ++i) {
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
        // Every item kind but 2 (icon only) and 13 (unused) is on the help pages.
        for (int i = 0; i < enabledTypes.length; ++i) {
            enabledTypes[i] = i != 2 && i != 13;
        }
        introPending = true;
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * 256 steps a turn, amplitude 65536; any int is an angle.
     */
    public static int sin(int angle) {
        return sineTable[angle & 255];
    }

    public static int cos(int angle) {
        return sineTable[angle + 64 & 255];
    }

    /**
     * Makes the tables once, with a first level so that drawing finds one before play starts.
     */
    public static void initEngine() {
        levelData = new int[levelSpan][8];
        tileWords = new int[levelSpan * LEVEL_TILES];
        playerRows = new int[1][6];
        laneRows = new int[2][15];
        enemyRows = new int[4][6];
        grappleRows = new int[3][4];
        beamRows = new int[3][3];
        hazardRows = new int[1][4];
        bombRows = new int[1][3];
        enemyCount = enemyRows.length;
        setScreenSize(176, 220);
        loadLevel(0, 0, 0);
        levelCount = 1;
    }

    /**
     * Idle defaults: nothing in play.
     */
    public static void startNewGame() {
        state = 1;
        totalScore = 0;
        livesLeft = 5;
        currentLevel = 0;
        resetPending = false;
        levelFinished = false;
    }

    /**
     * A new game, or the continue of one: DCWall may set the score and the lives after this.
     */
    public static void prepareLevel() {
        startNewGame();
        roundOver = false;
        runRounds = 0;
        // a game starts from the main menu; continues and play-again come from the result screens
        if (DCWall.currentScreenIndex == 2) {
            ++playCount;
        }
    }

    /**
     * Loads stage n of the 61 for the next start, keeping the score and the lives.
     */
    public static void setStage(int n) {
        resetPending = false;
        state = 1;
        levelCount = 1;
        currentLevel = 0;
        loadLevel(0, n % LAYOUTS.length, n % 5 == 4 ? 2 : 0);
        upgradeTiles(0, n / LAYOUTS.length);
        Effects.palette = n % 17;
    }

    public static void setScreenSize(int width, int height) {
        leftEdge = Math.max(0, width - COLUMNS * CELL_W) / 2;
        rightEdge = leftEdge + COLUMNS * CELL_W;
        fieldTop = height * 2 / 11;
        topLaneY = fieldTop - 14;
        bottomLaneY = fieldTop + ROWS * CELL_H + 24;
    }

    /**
     * Lets go of every held key; the game itself goes on as it was.
     */
    public static void resetEngine() {
        heldKeys = 0;
    }

    /**
     * Zeroes the career counters.
     */
    public static void resetAll() {
        playCount = 0;
        firstGradeCount = 0;
        secondGradeCount = 0;
        thirdGradeCount = 0;
        fourthGradeCount = 0;
        comboCount = 0;
        clearCount = 0;
        bonusTally = 0;
        pickupCount = 0;
        streakRecord = 0;
        specialCount = 0;
        roundTally = 0;
        stagesCleared = 0;
        stageNumber = 0;
    }

    /**
     * type 0 press, 1 release; digit as GameScreen.mapKeyToDigit gives it.
     */
    public static void onKeyState(int type, int digit) {
        int bit = digit == 52 ? 1 : digit == 54 ? 2 : digit == 53 ? 4 : 0;
        if (type == 0) {
            heldKeys |= bit;
            if (digit == 53 && state == 4) {
                act();
            }
        } else {
            heldKeys &= ~bit;
        }
    }

    public static void addScore(int points) {
        totalScore += points;
    }

    /**
     * The career score, from the saved counters alone: it never drops.
     */
    public static int getScore() {
        return firstGradeCount + 3 * secondGradeCount + 5 * thirdGradeCount + 2 * fourthGradeCount + 10 * comboCount
            + 20 * clearCount + 10 * bonusTally + 5 * pickupCount + 25 * specialCount + 50 * roundTally + 5 * playCount;
    }

    public static int tileX(int word) {
        return word & 63;
    }

    public static int tileY(int word) {
        return word >> 6 & 63;
    }

    public static int tileType(int word) {
        return word >> 12 & 15;
    }

    public static int tileSize(int word) {
        return word >> 16 & 3;
    }

    public static int tileState(int word) {
        return (word >> 21 & 15) - 1;
    }

    public static int tileFrame(int word) {
        return word >> 18 & 7;
    }

    public static boolean isTileActive(int word) {
        return (word & ACTIVE) != 0;
    }

    private static int tileWord(int column, int row, int type, int size, int frame, int tileState) {
        return ACTIVE | column | row << 6 | type << 12 | size << 16 | frame << 18 | tileState + 1 << 21;
    }

    private static int withState(int word, int tileState) {
        return word & ~(15 << 21) | tileState + 1 << 21;
    }

    public static int toPixelX(int column) {
        return leftEdge + column * CELL_W;
    }

    public static int toPixelY(int row) {
        return fieldTop + row * CELL_H;
    }

    public static int toScreenX(int x) {
        return x >> 8;
    }

    public static int toScreenY(int y) {
        return y >> 8;
    }

    private static int tileWidth(int word) {
        return (tileSize(word) == 1 ? CELL_W : 2 * CELL_W) << 8;
    }

    private static int tileHeight(int word) {
        return (tileSize(word) == 3 ? 2 * CELL_H : CELL_H) << 8;
    }

    /**
     * Fills level slot index from a layout: class 1 turns plain wide tiles into power tiles and
     * class 2 the plain, two-hit and four-hit wide tiles into unit tiles, and each leaves out the
     * tiles that Effects does not draw in its levels.
     */
    private static void loadLevel(int index, int layout, int levelClass) {
        int first = index * LEVEL_TILES;
        int count = 0;
        String[] rows = LAYOUTS[layout];
        for (int row = 0; row < ROWS; ++row) {
            for (int column = 0; column < COLUMNS; ++column) {
                char c = rows[row].charAt(column);
                int type = 3;
                int size = 2;
                int hits = 1;
                switch (c) {
                    case 'a':
                        size = 1;
                        break;
                    case 'b':
                        type = levelClass == 1 ? 7 + count % 4 : levelClass == 2 ? 12 : 3;
                        break;
                    case 'c':
                        size = 3;
                        break;
                    case 'd':
                        type = levelClass == 2 ? 13 : 4;
                        hits = 2;
                        break;
                    case 'e':
                        type = levelClass == 2 ? 14 : 5;
                        hits = 4;
                        break;
                    case 'h':
                        type = 2;
                        break;
                    case 'A':
                        type = levelClass == 0 && gameType != 0 ? 1 : 3;
                        size = 3;
                        break;
                    case 'B':
                        type = levelClass == 0 && gameType != 0 ? 6 : 3;
                        size = 3;
                        break;
                    default:
                        continue;
                }
                if (levelClass == 1 && type < 7 || levelClass == 2 && type < 12) {
                    continue;
                }
                tileWords[first + count++] = tileWord(column, row, type, size, row % 3, hits - 1);
            }
        }
        levelData[index][0] = levelClass;
        levelData[index][1] = count;
        levelData[index][6] = layout;
        levelData[index][7] = first;
    }

    /**
     * Makes a level harder by steps: each step turns every third plain tile into a two-hit tile,
     * or a two-hit tile into a four-hit one.
     */
    private static void upgradeTiles(int index, int steps) {
        int first = levelData[index][7];
        for (int s = 0; s < steps && s < 3; ++s) {
            for (int i = first + s; i < first + levelData[index][1]; i += 3) {
                int word = tileWords[i];
                if (tileType(word) == 3 && tileSize(word) == 2) {
                    tileWords[i] = word & ~(15 << 12) | 4 << 12;
                    tileWords[i] = withState(tileWords[i], 1);
                } else if (tileType(word) == 4) {
                    tileWords[i] = withState(word & ~(15 << 12) | 5 << 12, 3);
                }
            }
        }
    }

    /**
     * Loads the levels of a round for gameType: rounds walk the layouts with a power level and a
     * bonus level in each; the time challenge plays them linked; random levels pick layouts,
     * classes and difficulty at random.
     */
    private static void loadRound() {
        int round = roundLevels() / levelSpan;
        for (int i = 0; i < levelSpan; ++i) {
            if (gameType == 3) {
                int pick = Math.abs(random.nextInt() % LAYOUTS.length);
                loadLevel(i, pick, Math.abs(random.nextInt() % 4) == 0 ? 1 : i == levelSpan - 1 ? 3 : 0);
                upgradeTiles(i, Math.abs(random.nextInt() % 3));
            } else {
                loadLevel(i, (round * levelSpan + i) % LAYOUTS.length, i == 2 ? 1 : i == levelSpan - 1 ? 3 : 0);
                upgradeTiles(i, gameType == 1 ? DCWall.difficulty - 1 : round);
            }
        }
        levelCount = levelSpan;
    }

    /**
     * The levels before this round: mode 1's saved rounds; in the time challenge and random levels
     * the rounds of this run, from the difficulty picked.
     */
    private static int roundLevels() {
        return gameType == 1 ? DCWall.roundLevelBase : (DCWall.difficulty - 1 + runRounds) * levelSpan;
    }

    private static int levelSpeed() {
        int level = gameType == 0 ? DCWall.levelsPlayed : currentLevel + roundLevels();
        return 28 + Math.min(level, 40) / 2 + (gameType == 1 ? 2 * DCWall.difficulty : 0);
    }

    /**
     * Starts play from state 1: the round's levels (a stage is already loaded), then the first
     * level's opening.
     */
    private static void startPlay() {
        if (gameType != 0) {
            if (gameType == 3) {
                DCWall.scoreOffset += DCWall.getDifficultyOffset();
            }
            loadRound();
        }
        linkedLevels = gameType == 2;
        currentLevel = 0;
        eventKind = 1;
        startLevel(true);
    }

    /**
     * Sets a level up: tiles, markers, paddles and the ball waiting on the bottom paddle. A new
     * level opens with the reveal; a linked one slides in over the last.
     */
    private static void startLevel(boolean reveal) {
        mode = levelData[currentLevel][0];
        tilesLeft = 0;
        markerAFlag = false;
        markerBFlag = false;
        int first = levelData[currentLevel][7];
        for (int i = first; i < first + levelData[currentLevel][1]; ++i) {
            int type = tileType(tileWords[i]);
            if (type != 2) {
                ++tilesLeft;
            }
            if (type == 1) {
                markerAFlag = true;
                markerAIndex = i;
            } else if (type == 6) {
                markerBFlag = true;
                markerBIndex = i;
            }
        }
        eventId = 0;
        clearPowers();
        placePaddles();
        holdBall();
        flight = 0;
        phaseTime = 0;
        hudTarget = tilesLeft;
        Effects.handleEvent(40, 1, 0);
        if (reveal) {
            state = 2;
            openingTime = introPending ? 2800 : 1300;
            introPending = false;
            Effects.handleEvent(30, 0, 0);
            if (gameType == 0) {
                Effects.handleEvent(40, 4, 0);
            }
            GameScreen.playMusic(jingles[0], 1);
        } else {
            state = 3;
            openingTime = 800;
            if (gameType == 1) {
                Effects.handleEvent(40, 2, openingTime);
            } else if (gameType == 2) {
                Effects.handleEvent(40, 5, openingTime);
            } else {
                Effects.handleEvent(78, openingTime, 0);
            }
            Effects.handleEvent(71, 0, 0);
        }
    }

    /**
     * Every power, capsule, hook, beam and hazard ends with the level.
     */
    private static void clearPowers() {
        for (int k = 0; k < powerTime.length; ++k) {
            powerTime[k] = 0;
        }
        laneRows[0][2] = 0;
        hiddenMask = 0;
        magnetLevel = 0;
        hooks = 0;
        guard = false;
        bombArmed = false;
        beamTime = 0;
        hazardTime = 0;
        beamRows[0][0] = 0;
        hazardRows[0][0] = 0;
        for (int i = 0; i < enemyRows.length; ++i) {
            enemyRows[i][0] = 0;
            enemyRows[i][1] = 0;
        }
        for (int i = 0; i < grappleRows.length; ++i) {
            grappleRows[i][0] = 0;
        }
    }

    private static void placePaddles() {
        for (int lane = 0; lane < 2; ++lane) {
            laneRows[lane][0] = ACTIVE;
            laneRows[lane][1] = 1;
            laneRows[lane][14] = 32 << 8;
            laneRows[lane][4] = (leftEdge + COLUMNS * CELL_W / 2 << 8) - laneRows[lane][14] / 2;
            laneRows[lane][5] = (lane == 0 ? bottomLaneY : topLaneY) << 8;
        }
    }

    /**
     * Puts the ball on the middle of the bottom paddle, waiting for '5'.
     */
    private static void holdBall() {
        int[] ball = playerRows[0];
        ball[0] = ACTIVE;
        ball[1] = 1;
        ball[2] = 0;
        ball[3] = 0;
        ballHeld = true;
        followPaddle();
    }

    private static void followPaddle() {
        playerRows[0][4] = laneRows[0][4] + laneRows[0][14] / 2 - BALL / 2;
        playerRows[0][5] = laneRows[0][5] - BALL;
    }

    /**
     * The opening is over, by itself or by the skip key: play begins.
     */
    private static void endOpening() {
        state = 4;
        if (skipOffered) {
            skipOffered = false;
            skipRequested = true;
        }
        Effects.handleEvent(40, 3, 0);
        int first = levelData[currentLevel][7];
        for (int i = first; i < first + levelData[currentLevel][1]; ++i) {
            int type = tileType(tileWords[i]);
            if ((type == 1 || type == 6) && !linkedLevels) {
                Effects.handleEvent(45, 5, i);
            }
        }
        if (markerAFlag && !linkedLevels) {
            DCWall.showTutorial(29);
        }
        if (gameType == 2) {
            DCWall.showTutorial(32);
        } else if (gameType == 3) {
            DCWall.showTutorial(33);
        }
    }

    /**
     * '5' in play: launches a waiting ball.
     */
    private static void act() {
        if (ballHeld) {
            ballHeld = false;
            int speed = levelSpeed();
            playerRows[0][2] = (random.nextInt() & 1) == 0 ? speed / 2 : -speed / 2;
            playerRows[0][3] = -speed;
            Effects.handleEvent(82, 0, 0);
            return;
        }
        int centre = laneRows[0][4] + laneRows[0][14] / 2;
        if (powerTime[8] > 0 && beamTime <= 0) {
            // the laser: a beam up from the bottom paddle wears down the lowest tile in its way
            beamTime = 200;
            beamRows[0][0] = ACTIVE;
            beamRows[0][1] = centre - (5 << 8);
            beamRows[2][1] = centre + (5 << 8);
            beamRows[0][2] = laneRows[0][5];
            int lowest = -1;
            int first = levelData[currentLevel][7];
            for (int i = first; i < first + levelData[currentLevel][1]; ++i) {
                int word = tileWords[i];
                int x = toPixelX(tileX(word)) << 8;
                if (isTileActive(word) && tileType(word) != 2 && x < beamRows[2][1] && x + tileWidth(word) > beamRows[0][1]
                    && (lowest < 0 || tileY(word) > tileY(tileWords[lowest]))) {
                    lowest = i;
                }
            }
            if (lowest >= 0) {
                wearTile(lowest, 3);
            }
        }
        for (int i = 0; i < grappleRows.length && hooks > 0; ++i) {
            if (grappleRows[i][0] == 0) {
                --hooks;
                grappleRows[i][0] = ACTIVE;
                grappleRows[i][1] = centre;
                grappleRows[i][3] = laneRows[0][5];
                break;
            }
        }
    }

    /**
     * A power's blow on tile slot i: it loses a hit, and breaks after its last.
     */
    private static void wearTile(int i, int kind) {
        int left = tileState(tileWords[i]);
        if (left > 0) {
            tileWords[i] = withState(tileWords[i], left - 1);
            Effects.handleEvent(37, i, 0);
            Effects.handleEvent(45, 0, i);
        } else {
            breakTile(i, kind);
            ++fourthGradeCount;
        }
    }

    public static void tick(int ms) {
        Effects.update(ms);
        animMs += ms;
        animTick = animMs / 250;
        debugInfo = state == 4;
        hudScore = totalScore;
        hudTarget = tilesLeft;
        if (gameType == 2) {
            challengeClock = DCWall.playTime / 250;
        }
        if (state == 1) {
            startPlay();
            return;
        }
        if (roundOver) {
            // DCWall has counted the round: the next one follows
            roundOver = false;
            startPlay();
            return;
        }
        phaseTime += ms;
        if (state == 2) {
            movePaddles(ms);
            followPaddle();
            if (phaseTime >= openingTime || skipRequested) {
                endOpening();
            }
            return;
        }
        if (state == 3) {
            tickBetweenLevels();
            return;
        }
        if (state == 4) {
            movePaddles(ms);
            if (ballHeld) {
                followPaddle();
                DCWall.showTutorial(0);
                DCWall.showTutorial(2);
            } else {
                moveBall(ms);
            }
            if (state == 4) {
                tickPowers(ms);
            }
        }
    }

    /**
     * Counts the timed powers down, with their hotbar icons blinking in the last two seconds, and
     * moves the capsules, hooks, beam, bomb and hazard.
     */
    private static void tickPowers(int ms) {
        for (int k = 0; k < powerTime.length; ++k) {
            if (powerTime[k] > 0) {
                powerTime[k] -= ms;
                boolean blink = powerTime[k] < 2000 && powerTime[k] / 250 % 2 == 0;
                hiddenMask = blink ? hiddenMask | 1 << k : hiddenMask & ~(1 << k);
                if (powerTime[k] <= 0) {
                    endPower(k);
                }
            }
        }
        for (int i = 0; i < enemyRows.length; ++i) {
            int[] capsule = enemyRows[i];
            if (capsule[0] != 0) {
                capsule[5] += capsule[3] * ms;
                if (onPaddle(0, capsule[4], capsule[5], 16 << 8)) {
                    Effects.handleEvent(36, i, 0);
                    capsule[0] = 0;
                    capsule[1] = 0;
                    collect(capsule[2], capsule[4], capsule[5]);
                } else if (capsule[5] > bottomLaneY + 16 << 8) {
                    Effects.handleEvent(36, i, 0);
                    capsule[0] = 0;
                    capsule[1] = 0;
                }
            }
        }
        for (int i = 0; i < grappleRows.length; ++i) {
            int[] hook = grappleRows[i];
            if (hook[0] != 0) {
                hook[3] -= 64 * ms;
                int tile = tileAt(hook[1], hook[3], 1, 1);
                if (tile >= 0 && tileType(tileWords[tile]) != 2) {
                    wearTile(tile, 1);
                    Effects.handleEvent(66, 5, i);
                }
                if (tile >= 0 || hook[3] < topLaneY << 8) {
                    hook[0] = 0;
                }
            }
        }
        if (hooks == 0 && grappleRows[0][0] == 0 && grappleRows[1][0] == 0 && grappleRows[2][0] == 0) {
            laneRows[0][2] &= ~(1 << 5);
        }
        if (beamTime > 0) {
            beamTime -= ms;
            beamRows[0][2] = laneRows[0][5];
            if (beamTime <= 0) {
                beamRows[0][0] = 0;
            }
        }
        bombRows[0][1] = playerRows[0][4];
        bombRows[0][2] = playerRows[0][5];
        if (hazardRows[0][0] != 0) {
            tickHazard(ms);
        }
    }

    /**
     * A hazard first marks its line for a second, then its spark falls down the line; the
     * bottom paddle in its way costs 500 points.
     */
    private static void tickHazard(int ms) {
        int[] hazard = hazardRows[0];
        hazardTime += ms;
        if ((hazard[0] >> 16 & 255) == 0) {
            if (hazardTime >= 1000) {
                hazard[0] = ACTIVE | 1 << 16;
                hazard[2] = topLaneY << 8;
            }
            return;
        }
        hazard[2] += 30 * ms;
        int[] paddle = laneRows[0];
        if (hazard[2] >= paddle[5]) {
            if (hazard[1] + (16 << 8) > paddle[4] && hazard[1] < paddle[4] + paddle[14]) {
                int penalty = Math.min(500, totalScore);
                totalScore -= penalty;
                Effects.handleEvent(66, 11, 0);
                Effects.handleEvent(85, 1000, penalty * 4);
                Effects.handleEvent(64, 0, 0);
                GameScreen.vibrate(300);
            }
            hazard[0] = 0;
            laneRows[0][2] &= ~(1 << 11);
        }
    }

    /**
     * The first present tile of the level overlapping the area at world x, y, or -1.
     */
    private static int tileAt(int x, int y, int width, int height) {
        int first = levelData[currentLevel][7];
        for (int i = first; i < first + levelData[currentLevel][1]; ++i) {
            int word = tileWords[i];
            int left = toPixelX(tileX(word)) << 8;
            int top = toPixelY(tileY(word)) << 8;
            if (isTileActive(word) && x + width > left && x < left + tileWidth(word) && y + height > top
                && y < top + tileHeight(word)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops a capsule of an item kind from x, y; power tiles drop their own power.
     */
    private static void dropCapsule(int x, int y, int type) {
        int kind;
        if (type >= 7 && type <= 10) {
            kind = new int[]{3, 8, 9, 10}[type - 7];
        } else {
            do {
                kind = Math.abs(random.nextInt() % 22);
            } while (!enabledTypes[kind]);
        }
        for (int i = 0; i < enemyRows.length; ++i) {
            int[] capsule = enemyRows[i];
            if (capsule[0] == 0) {
                capsule[0] = ACTIVE | kind << 16;
                capsule[1] = 1;
                capsule[2] = kind;
                capsule[3] = 12;
                capsule[4] = x;
                capsule[5] = y;
                DCWall.showTutorial(15);
                if (itemHints[kind] >= 0) {
                    DCWall.showTutorial(itemHints[kind]);
                }
                return;
            }
        }
    }

    /**
     * A caught capsule: points and lives at once, powers for a while or until used.
     */
    private static void collect(int kind, int x, int y) {
        ++pickupCount;
        Effects.handleEvent(10 | kind << 8, x, y);
        int points = kind == 0 ? 100 : kind == 14 ? 500 : kind == 21 ? 1000 : kind == 19 ? 250 * (currentLevel + 1) : 0;
        if (points > 0) {
            totalScore += points;
            Effects.handleEvent(kind == 19 ? 84 : 83, 1000, points * 4);
            return;
        }
        if (kind == 1) {
            livesLeft = Math.min(9, livesLeft + 1);
            Effects.handleEvent(87, 600, 0);
            return;
        }
        laneRows[0][2] |= 1 << kind;
        if (kind == 5) {
            hooks = 3;
        } else if (kind == 6) {
            guard = true;
        } else if (kind == 11) {
            hazardTime = 0;
            hazardRows[0][0] = ACTIVE;
            hazardRows[0][1] = (leftEdge << 8) + Math.abs(random.nextInt() % ((rightEdge - leftEdge - 16) << 8));
            hazardRows[0][2] = bottomLaneY << 8;
            hazardRows[0][3] = topLaneY << 8;
        } else if (kind == 12) {
            bombArmed = true;
        } else {
            if (kind == 9) {
                // event 10 shows the magnet at level 1; a magnet caught while one is on is stronger
                magnetLevel = powerTime[9] > 0 ? Math.min(3, magnetLevel + 1) : 1;
                if (magnetLevel > 1) {
                    Effects.handleEvent(70, magnetLevel - 1, 0);
                }
            }
            if (kind == 17 || kind == 18) {
                int other = kind == 17 ? 18 : 17;
                if (powerTime[other] > 0) {
                    powerTime[other] = 0;
                    endPower(other);
                }
                setPaddleWidth(kind == 17 ? 48 : 24);
            }
            powerTime[kind] = POWER_MS;
        }
    }

    private static void endPower(int kind) {
        powerTime[kind] = 0;
        laneRows[0][2] &= ~(1 << kind);
        hiddenMask &= ~(1 << kind);
        if (kind == 9) {
            magnetLevel = 0;
        } else if (kind == 17 || kind == 18) {
            setPaddleWidth(32);
        }
        Effects.handleEvent(61, kind, 0);
    }

    private static void setPaddleWidth(int pixels) {
        for (int lane = 0; lane < 2; ++lane) {
            int centre = laneRows[lane][4] + laneRows[lane][14] / 2;
            laneRows[lane][14] = pixels << 8;
            laneRows[lane][4] = Math.max(leftEdge << 8, Math.min(centre - (pixels << 7), (rightEdge - pixels) << 8));
        }
    }

    private static void movePaddles(int ms) {
        int step = 0;
        if ((heldKeys & 1) != 0) {
            step -= 38 * ms;
        }
        if ((heldKeys & 2) != 0) {
            step += 38 * ms;
        }
        if (powerTime[16] > 0) {
            step = -step;
        }
        for (int lane = 0; lane < 2; ++lane) {
            int x = laneRows[lane][4] + step;
            laneRows[lane][4] = Math.max(leftEdge << 8, Math.min(x, (rightEdge << 8) - laneRows[lane][14]));
        }
    }

    /**
     * Moves the ball in steps of at most two pixels, bouncing off the walls, the paddles and the
     * tiles; past a paddle it is lost.
     */
    private static void moveBall(int ms) {
        int[] ball = playerRows[0];
        if (powerTime[9] > 0 && ball[3] > 0) {
            // the magnet draws the ball towards the bottom paddle's middle
            int pull = laneRows[0][4] + laneRows[0][14] / 2 - ball[4] - BALL / 2;
            ball[2] += (pull > 0 ? 1 : -1) * magnetLevel * ms / 25;
        }
        // slow and speed items change the speed; every bounce keeps it
        int speed = levelSpeed() * (powerTime[3] > 0 ? 60 : powerTime[20] > 0 ? 140 : 100) / 100;
        int length = (int) Math.sqrt(ball[2] * ball[2] + ball[3] * ball[3]);
        if (length > 0) {
            ball[2] = ball[2] * speed / length;
            ball[3] = ball[3] * speed / length;
            // a ball in flight keeps enough vertical speed to come back to a paddle
            if (Math.abs(ball[3]) < speed / 2) {
                ball[3] = ball[3] < 0 ? -speed / 2 : speed / 2;
            }
        }
        int steps = Math.max(1, (Math.abs(ball[2]) + Math.abs(ball[3])) * ms / 512 + 1);
        for (int s = 0; s < steps && !ballHeld && state == 4; ++s) {
            ball[4] += ball[2] * ms / steps;
            ball[5] += ball[3] * ms / steps;
            if (ball[4] < leftEdge << 8) {
                ball[4] = leftEdge << 8;
                ball[2] = Math.abs(ball[2]);
                Effects.handleEvent(16, 0, 1);
            } else if (ball[4] + BALL > rightEdge << 8) {
                ball[4] = (rightEdge << 8) - BALL;
                ball[2] = -Math.abs(ball[2]);
                Effects.handleEvent(16, 0, 2);
            }
            if (ball[3] > 0 && onPaddle(0, ball[4], ball[5], BALL)) {
                bounceOffPaddle(0);
            } else if (ball[3] < 0 && onPaddle(1, ball[4], ball[5], BALL)) {
                bounceOffPaddle(1);
            } else if (guard && (ball[5] > (bottomLaneY + 8) << 8 || ball[5] < (topLaneY - 8) << 8)) {
                // the guard sends a lost ball back, once
                guard = false;
                laneRows[0][2] &= ~(1 << 6);
                ball[3] = -ball[3];
                Effects.handleEvent(16, 0, ball[3] < 0 ? 4 : 3);
                Effects.handleEvent(80, 300, 3);
            } else if (ball[5] > (bottomLaneY + 16) << 8 || ball[5] < (topLaneY - 16) << 8) {
                loseBall();
            } else {
                hitTiles();
            }
        }
    }

    /**
     * Whether a square of the size at world x, y overlaps the lane's paddle.
     */
    private static boolean onPaddle(int lane, int x, int y, int size) {
        int[] paddle = laneRows[lane];
        return x + size > paddle[4] && x < paddle[4] + paddle[14] && y + size > paddle[5] && y < paddle[5] + PADDLE_H;
    }

    /**
     * The further from the paddle's middle the ball lands, the more it goes to that side.
     */
    private static void bounceOffPaddle(int lane) {
        int[] ball = playerRows[0];
        int[] paddle = laneRows[lane];
        int speed = levelSpeed();
        int offset = ball[4] + BALL / 2 - (paddle[4] + paddle[14] / 2);
        ball[2] = speed * 3 / 2 * offset / (paddle[14] / 2 + BALL / 2);
        int up = Math.max(speed / 2, speed - Math.abs(ball[2]) / 2);
        ball[3] = lane == 0 ? -up : up;
        ball[5] = lane == 0 ? paddle[5] - BALL : paddle[5] + PADDLE_H;
        Effects.handleEvent(12, 0, lane);
        flight = 0;
        DCWall.showTutorial(1);
        if (lane == 0 && powerTime[4] > 0) {
            holdBall();
        }
    }

    /**
     * The first present tile the ball overlaps is hit, and the ball turns back along the axis on
     * which it came in.
     */
    private static void hitTiles() {
        int[] ball = playerRows[0];
        int i = tileAt(ball[4], ball[5], BALL, BALL);
        if (i >= 0) {
            int word = tileWords[i];
            int x = toPixelX(tileX(word)) << 8;
            int y = toPixelY(tileY(word)) << 8;
            // the smaller overlap tells the side the ball came from: 1 left, 2 right, 3 top, 4 bottom
            int overlapX = Math.min(ball[4] + BALL - x, x + tileWidth(word) - ball[4]);
            int overlapY = Math.min(ball[5] + BALL - y, y + tileHeight(word) - ball[5]);
            int side;
            if (powerTime[15] > 0 && tileType(word) != 2) {
                hitTile(i, 0);
                return;
            }
            if (overlapX < overlapY) {
                side = ball[2] > 0 ? 1 : 2;
                ball[2] = -ball[2];
                ball[4] += ball[2] > 0 ? overlapX : -overlapX;
            } else {
                side = ball[3] > 0 ? 3 : 4;
                ball[3] = -ball[3];
                ball[5] += ball[3] > 0 ? overlapY : -overlapY;
            }
            hitTile(i, side);
        }
    }

    /**
     * A hit on tile slot i: grey tiles only throw sparks; others lose a hit and break after their
     * last.
     */
    private static void hitTile(int i, int side) {
        int word = tileWords[i];
        int type = tileType(word);
        if (bombArmed) {
            explode(i);
            return;
        }
        if (type == 2) {
            Effects.handleEvent(16, 0, side);
            Effects.handleEvent(14, 0, i);
            Effects.handleEvent(45, 2, i);
            DCWall.showTutorial(12);
            return;
        }
        int left = tileState(word);
        if (left > 0 && powerTime[10] <= 0 && powerTime[15] <= 0) {
            tileWords[i] = withState(word, left - 1);
            Effects.handleEvent(14, 0, i);
            Effects.handleEvent(45, type == 13 || type == 14 ? 0 : left == 1 ? 4 : 2, i);
            DCWall.showTutorial(13);
            return;
        }
        breakTile(i, 1);
    }

    /**
     * The bomb goes off at tile slot i: it and the tiles next to it break, grey ones included.
     */
    private static void explode(int i) {
        bombArmed = false;
        laneRows[0][2] &= ~(1 << 12);
        bombRows[0][1] = toPixelX(tileX(tileWords[i])) << 8;
        bombRows[0][2] = toPixelY(tileY(tileWords[i])) << 8;
        Effects.handleEvent(66, 12, 0);
        Effects.handleEvent(80, 600, 5);
        Effects.handleEvent(61, 12, 0);
        int column = tileX(tileWords[i]);
        int row = tileY(tileWords[i]);
        int first = levelData[currentLevel][7];
        for (int j = first; j < first + levelData[currentLevel][1] && state == 4; ++j) {
            int word = tileWords[j];
            if (isTileActive(word) && Math.abs(tileX(word) - column) <= 2 && Math.abs(tileY(word) - row) <= 1) {
                if (tileType(word) == 2) {
                    tileWords[j] = word & ~ACTIVE;
                    Effects.handleEvent(34, j, 2);
                } else {
                    breakTile(j, 2);
                    ++fourthGradeCount;
                }
            }
        }
        Effects.handleEvent(86, 0, 0);
    }

    /**
     * Removes tile slot i and scores it; kind is the break animation for Effects (1 a hit, 2 a
     * blast, 3 a burn).
     */
    private static void breakTile(int i, int kind) {
        int word = tileWords[i];
        int type = tileType(word);
        tileWords[i] = word & ~ACTIVE;
        --tilesLeft;
        ++flight;
        eventId = tilesLeft == 0 ? 2 : 0;
        Effects.handleEvent(34, i, kind);
        int points = type == 1 ? 1000 : type == 6 ? 500 : type >= 7 && type <= 10 ? 50 : type == 3 || type == 12 ? 10 : 30;
        points *= Math.min(flight, 5) * (powerTime[7] > 0 ? 2 : 1);
        totalScore += points;
        Effects.handleEvent(35, points, i);
        if (type == 3 || type == 12) {
            ++firstGradeCount;
        } else if (type == 4 || type == 5 || type == 13 || type == 14) {
            ++secondGradeCount;
        } else {
            ++thirdGradeCount;
        }
        if (type == 1) {
            ++specialCount;
        }
        if (flight == 3) {
            ++comboCount;
        }
        streakRecord = Math.max(streakRecord, flight);
        if (tilesLeft == 0) {
            clearLevel();
        } else if (type == 6 || type >= 7 && type <= 10 || Math.abs(random.nextInt() % 8) == 0) {
            dropCapsule(toPixelX(tileX(word)) + 4 << 8, toPixelY(tileY(word)) << 8, type);
        }
    }

    /**
     * No breakable tile left: the bonus phase, then the next level, or the round's or stage's end.
     */
    private static void clearLevel() {
        state = 3;
        phaseTime = 0;
        ++clearCount;
        ++bonusTally;
        Effects.handleEvent(74, 0, 0);
        Effects.handleEvent(40, 7, 0);
        Effects.handleEvent(40, 11, 0);
        Effects.handleEvent(77, 600, 0);
        int bonus = 0;
        if (gameType == 1 || gameType == 3) {
            bonus = mode == 0 ? 5000 : mode == 3 ? 7500 : 10000;
        }
        totalScore += bonus;
        playerRows[0][1] = 0;
        ballHeld = true;
        GameScreen.playMusic(jingles[2], 1);
        GameScreen.pulseLights();
        DCWall.showTutorial(31);
    }

    /**
     * After the bonus (2500 ms): a stage or a round ends, or the next level slides in; after a
     * slide, play goes on. With no lives left the ending plays, then the run is over.
     */
    private static void tickBetweenLevels() {
        if (livesLeft <= 0) {
            if (phaseTime >= 1000) {
                levelFinished = true;
            }
            return;
        }
        if (playerRows[0][1] != 0) {
            // a linked level has slid in
            if (phaseTime >= openingTime) {
                state = 4;
                Effects.handleEvent(40, 3, 0);
            }
            return;
        }
        if (phaseTime < 2500) {
            return;
        }
        if (gameType == 0 || currentLevel + 1 >= levelCount) {
            resetPending = true;
            if (gameType != 0) {
                ++roundTally;
            }
            if (gameType == 1) {
                state = 1;
            } else if (gameType != 0) {
                roundOver = true;
                ++runRounds;
                state = 4;
            }
            return;
        }
        ++currentLevel;
        eventKind = gameType == 3 ? 2 : gameType == 2 ? 3 : 1;
        startLevel(false);
        phaseTime = 0;
    }

    /**
     * The ball has passed a paddle: a life goes; without lives the paddles play their ending.
     */
    private static void loseBall() {
        --livesLeft;
        flight = 0;
        Effects.handleEvent(60, 4, 0);
        GameScreen.vibrate(200);
        GameScreen.playMusic(jingles[1], 1);
        if (livesLeft <= 0) {
            livesLeft = 0;
            state = 3;
            phaseTime = 0;
            playerRows[0][1] = 0;
            ballHeld = true;
            Effects.handleEvent(40, 9, 0);
            Effects.handleEvent(33, 0, 0);
            return;
        }
        Effects.handleEvent(81, 0, 0);
        holdBall();
        // a broken marker stays gone when play restarts
        markerAFlag &= isTileActive(tileWords[markerAIndex]);
        markerBFlag &= isTileActive(tileWords[markerBIndex]);
        Effects.handleEvent(40, 3, 0);
        DCWall.showTutorial(30);
    }
}
