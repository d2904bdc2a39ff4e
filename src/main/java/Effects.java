/*
 * Renders the game screen on a MIDP canvas and animates every visual effect over it: coloured
 * background rows, level tiles, actors, particles, sparkles, tints, screen shake, floating
 * numbers, banners and a bitmap progress bar. Rows and tiles are painted into one of two
 * off-screen images through canvasGraphics and are repainted in full only when a redraw is pending
 * or a non-resting phase needs it; between full redraws, removed tiles are erased piecemeal with
 * row colours. Game logic reports what happened through handleEvent, which only starts timers,
 * ring-buffer records and flags. update advances them all by a delta, and draw copies the
 * off-screen image to the screen (sliding between the two images on level changes) and paints the
 * moving layers over it. initialize must run first, then loadStageSprites for stages 0 to 3,
 * before update or draw touch any sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state, so every method here shares the fields below.
 */
public final class Effects {
    /**
     * Set by initialize and set again on every draw call from its arguments.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Two screen-sized off-screen images; frontImage and backImage always name one each and trade
     * places on every level swap.
     */
    private static Image[] frameImages;
    private static Image frontImage;
    private static Image backImage;
    /**
     * True while frontImage is frameImages[0]; the swap code reads it to decide which way to flip
     * the two references.
     */
    private static boolean frontIsFirst;
    /**
     * Always the Graphics of frontImage; it is fetched again after each swap, otherwise tile
     * drawing would land in the outgoing image.
     */
    private static Graphics canvasGraphics;
    /**
     * When true, the next draw repaints the rows and tiles onto the canvas and then clears it.
     */
    public static boolean redrawPending = true;
    /**
     * Counts down once per update and sets redrawPending on the update that finds it at exactly 0;
     * after that it keeps falling below zero and has no further effect.
     */
    public static int transitionCounter = 0;
    /**
     * While true, marker B is not drawn.
     */
    private static boolean hudHidden = false;
    private static int phaseTime = 0;
    /**
     * Accumulates phase-4 time and is drained in steps of 100, so leftover time carries into the
     * next update.
     */
    private static int sparkTimer = 0;
    /**
     * 1 is the resting phase the others return to; 2 lasts 1300 units and reveals the level, 3
     * lasts 1000, and 4 lasts 2500 and shows the bonus.
     */
    private static int phase = 0;
    /**
     * Keeps the shake in phase 2 to a single start.
     */
    private static boolean shakeStarted = false;
    /**
     * Slide clock: elapsedTime counts toward totalDuration, which the event that started the slide
     * supplies.
     */
    private static int elapsedTime = 0;
    private static int totalDuration = 0;
    /**
     * 0 when no slide runs; 1 brings the new image down from the top, 2 brings it up from the
     * bottom.
     */
    private static int slideMode = 0;
    /**
     * Pixels the slide has covered so far, from 0 to screenHeight.
     */
    private static int slideOffset = 0;
    /**
     * Seven row boundaries in pixels; row i spans rowTops[i] up to rowTops[i + 1]. Built by
     * computeRowLayout.
     */
    private static int[] rowTops;
    /**
     * Heights of the six rows before computeRowLayout scales them by 18/10.
     */
    private static final int[] rowHeights = {28, 52, 30, 3, 37, 20};
    // 30 delayed unit effects, 9 ints each
    private static final int EFFECTS = 30;
    private static int[] effects = new int[EFFECTS * 9];
    /**
     * Next slot addEffect writes; it wraps at 30, so the 31st effect replaces the first.
     */
    private static int effectCursor;
    /**
     * Marker A state: showMarkerA is copied from GameEngine, markerActive plays the one-shot
     * sprite, markerHidden suppresses the idle sprite.
     */
    private static boolean showMarkerA = false;
    private static boolean markerHidden = false;
    private static boolean markerActive = false;
    private static int markerX;
    private static int markerY;
    /**
     * The same three roles for marker B, which is also hidden while hudHidden is set.
     */
    private static boolean showMarkerB = false;
    private static boolean markerBHidden = false;
    private static boolean markerBActive = false;
    private static int markerBX;
    private static int markerBY;
    /**
     * Shake plus slide shift, applied to what draw paints straight onto the screen, such as
     * markers, text and the HUD.
     */
    private static int drawOffsetX = 0;
    private static int drawOffsetY = 0;
    /**
     * Shows the title and subtitle sprites; it also gates drawScroll and where the beam starts.
     */
    private static boolean arrowsVisible = false;
    private static Sprite titleSprite;
    private static Sprite subtitleSprite;
    private static Sprite fadeSprite;
    /**
     * True while fadeSprite plays its warp animation; update clears it when the sprite finishes.
     */
    private static boolean fading;
    /**
     * Loaded into hudSprites at the same index, so the slot numbers used throughout the drawing
     * code are positions in this array.
     */
    private static final int[] spriteIds = {262149, 262147, 262155, 262163, 262195, 262175, 262190, 262181, 131121, 262224,
            262229, 262219, 262167};
    private static Sprite[] hudSprites;
    /**
     * Power modes switched on by event 10 and off by event 61; they choose the trail, player and
     * particle styles.
     */
    public static boolean frenzyMode = false;
    public static boolean slowMode = false;
    public static boolean laserMode = false;
    public static boolean magnetMode = false;
    public static boolean bombMode = false;
    /**
     * Set by onEvent: effectsVisible gates drawPowerEffects and enemiesVisible gates enemy
     * drawing.
     */
    public static boolean effectsVisible = false;
    public static boolean enemiesVisible = false;
    /**
     * 1 to 3, picking hudSprites 9 to 11 for the magnet overlay.
     */
    private static int magnetLevel = 0;
    // 200 particles, 8 ints each: x, y, dx, dy, type, timer, max timer, owner
    private static final int PARTICLES = 200;
    private static int[] particleData = new int[PARTICLES * 8];
    /**
     * Next particle slot; wraps at 200 and overwrites the oldest particle.
     */
    private static int particleCursor = 0;
    /**
     * shakeTimer counts down from shakeDuration; shakeStrength is the offset magnitude at the
     * start.
     */
    private static int shakeTimer;
    private static int shakeStrength;
    private static int shakeDuration;
    /**
     * Current shake offsets, recomputed on each update and zeroed once the timer runs out.
     */
    private static int shakeX = 0;
    private static int shakeY = 0;
    /**
     * Two decaying offsets: slot 0 moves the player and lane 0 one way, slot 1 moves the player
     * and lane 1 the other way.
     */
    private static final int PULSES = 2;
    private static int[] pulseTimers = new int[PULSES];
    private static int[] pulseStarts = new int[PULSES];
    private static int[] pulseRates = new int[PULSES];
    private static int[] pulseValues = new int[PULSES];
    private static final int TIMERS = 1;
    /**
     * A single shield timer; drawPlayer treats values at or below 0 as off, and timerFlags picks
     * which shield frame shows.
     */
    private static int[] timerValues = new int[TIMERS];
    private static boolean[] timerFlags = new boolean[TIMERS];
    /**
     * Next sparkle slot to write, not a count of live sparkles.
     */
    private static int sparkleCount = 0;
    private static final int SPARKLES = 15;
    private static int[] sparkleData = new int[SPARKLES * 10];
    private static final int TRAIL = 50;
    private static final int TAIL = 10;
    /**
     * Ring of 50 recorded player positions as x, y pairs, indexed by trailHead.
     */
    private static int[] trailPositions = new int[TRAIL * 2];
    /**
     * Ten trail dots stored as x, y, remaining life and starting life; trailTail is the next dot
     * to write.
     */
    private static int[] trailData = new int[TAIL * 4];
    private static int trailHead = 0;
    private static int trailTail = 0;
    /**
     * Delta not yet turned into trail dots, spent in steps of 30.
     */
    private static int trailAccum = 0;
    private static final int BURSTS = 5;
    private static int burstCursor = 0;
    /**
     * Five floating numbers stored as x, y, remaining life out of 500, and value.
     */
    private static int[] burstData = new int[BURSTS * 4];
    private static Sprite dotSprite;
    /**
     * Three sprite ids each, indexed by stageIndex: idsA feeds the lane sprites, idsB the ending
     * animation and idsC their overlays.
     */
    private static final int[] idsA = {131119, 131109, 65575};
    private static final int[] idsB = {262212, 262222, 262230};
    private static final int[] idsC = {262174, 131386, 262172};
    /**
     * 0, 1 or 2; stays 1 unless power 17 or 18 is active.
     */
    private static int stageIndex = 1;
    private static Sprite[] stageSpritesA;
    private static Sprite[] stageSpritesB;
    private static Sprite[] stageSpritesC;
    private static Sprite lockSprite;
    private static Sprite currentStageSprite;
    private static Sprite currentStageOverlay;
    private static Sprite scrollSprite;
    private static Sprite shieldSprite;
    private static Sprite playerSprite;
    private static Sprite playerBodySprite;
    private static Sprite shadowSprite;
    private static Sprite markerSpriteA;
    private static Sprite markerSpriteB;
    private static Sprite markerSpriteC;
    private static Sprite markerSpriteD;
    private static Sprite effectSpriteA;
    private static Sprite effectSpriteB;
    private static Sprite effectSpriteC;
    private static Sprite beamSpriteA;
    private static Sprite beamSpriteB;
    private static Sprite beamSpriteC;
    public static Sprite digitSprites;
    public static Sprite labelSprite;
    public static Sprite letterSprites;
    private static Sprite scoreLabelSprite;
    private static Sprite waveSprite;
    private static Sprite bannerSprite;
    private static Sprite coinSprite;
    private static Sprite coinSpriteA;
    private static Sprite coinSpriteB;
    /**
     * Accumulates delta; every 200 units updateGlints picks one tile.
     */
    private static int glintTimer = 0;
    /**
     * Indexed by enemy kind in drawEnemy and by label in drawBox; -1 leaves that icon unloaded.
     * labelKeys lines up with it entry for entry.
     */
    public static final int[] hudIconIds = {131183, 131197, 131226, 131164, 131257, 131373, 131361, 131243, 131250, 131357,
            131230, 262183, 131137, -1, 131227, 131222, 131133, 131182, 131144, 131237, 131158, 131154};
    /**
     * String keys read through GameScreen.readString into labels, one string per entry.
     */
    public static final int[] labelKeys = {20, 22, -2, 53, 17, 24, 51, 28, 32, 30, 38, 34, 26, -2, 36, 44, 46, 48, 50, 55, 40,
            42};
    private static String[] labels;
    public static Sprite[] hudIcons;
    /**
     * One picture per item type, taken from hudIcons, for the help pages; null where hudIconIds is -1.
     */
    public static Image[][] itemImages;
    /**
     * Sum of all deltas since initialize; drives the scroll, the title bob and the hazard pulse.
     */
    public static int frameTicks;
    /**
     * 33 icons; every laneSprites entry plus 2 must stay below this length.
     */
    private static final int[] iconIds = {131282, 131270, 131286, 131302, 131278, 131384, 131288, 65564, 131304, 131280,
            131083, 131298, 131264, 131292, 131276, 131272, 131300, 131305, 131289, 131381, 131383, 131268, 131315,
            131311, 131307, 131294, 131309, 131266, 131291, 131262, 131274, 131296, 131313};
    public static Sprite[] iconSprites;
    private static final int[] iconIdsA = {131344, 131322, 131347};
    private static final int[] iconIdsB = {131327, 65559, 131350};
    private static final int[] iconIdsC = {131325, 131332, 131342};
    private static Sprite[] iconSpritesA;
    private static Sprite[] iconSpritesB;
    private static Sprite[] iconSpritesC;
    private static final int[] iconIdsD = {327705, 262244, 327681, 327713, 327707};
    private static Sprite[] powerSprites;
    private static final int[] iconIdsE = {393242, 393233, 393236, 393241, 393243, 393252};
    private static Sprite[] unitSprites;
    private static Sprite towerSpriteA;
    private static Sprite towerSpriteB;
    private static Sprite towerSpriteC;
    public static Sprite bulletSpriteA;
    public static Sprite bulletSpriteB;
    public static Sprite bulletSpriteC;
    /**
     * One row per palette holding three base indices into iconSprites; drawTile adds 2, 1 or 0 for
     * tile sizes 1, 2 and 3. The largest entry, 30, plus 2 is the last icon.
     */
    public static final int[][] laneSprites = {{0, 15, 30}, {0, 15, 30}, {0, 15, 9}, {0, 30, 6}, {0, 30, 18}, {0, 30, 9},
            {0, 30, 15}, {3, 30, 12}, {3, 30, 6}, {24, 30, 18}, {24, 0, 9}, {3, 9, 15}, {12, 0, 30}, {6, 3, 30},
            {18, 24, 30}, {9, 3, 30}, {9, 6, 15}, {9, 3, 12}};
    /**
     * Index into palettes, 0 to 17, chosen by updateRowPalette.
     */
    public static int palette = 0;
    /**
     * 18 palettes of 7 colours: slots 0 to 5 colour the six rows and slot 6 colours the numbers
     * and text drawn over them.
     */
    public static final int[][] palettes = {{12451948, 14680192, 16720288, 16750289, 16720288, 14221435, 16749008},
            {8978593, 12779697, 16712391, 16748519, 16712391, 11927724, 16753131},
            {9502931, 7209101, 5898351, 13959399, 7209097, 8847528, 458791},
            {31904, 39110, 572917, 9233663, 572917, 45543, 10545663},
            {88193, 95146, 1676238, 8574719, 1676238, 886722, 8902911},
            {82049, 87210, 1667534, 8568831, 1667534, 878018, 5482495},
            {17291, 14459, 12143, 34559, 17293, 22716, 7234}, {34561, 45569, 327426, 13434759, 327426, 44033, 15859654},
            {31242, 39426, 774912, 13696913, 774912, 37636, 15794117},
            {3705088, 4696832, 6940672, 15728573, 6940672, 4563968, 16777215},
            {5213184, 6794752, 9366272, 15728573, 9366272, 6530816, 16777215},
            {4746496, 3691520, 3164160, 8628736, 4746496, 5998336, 2043904},
            {16756992, 16770048, 16763648, 16777120, 16758528, 16748544, 16777215},
            {16745984, 16759040, 16752640, 16773024, 16747520, 16739072, 16775353},
            {16735232, 16748032, 16741888, 16768928, 16736768, 16723200, 16774822},
            {16724480, 16737280, 16731136, 16764832, 16726016, 14163969, 16775095},
            {12255268, 11075616, 9830427, 16729374, 12320803, 15269930, 7077907},
            {16349448, 16353546, 16556551, 16772907, 16764961, 15242496, 16383908}};
    /**
     * Palette per random level; updateRowPalette indexes it with a value taken modulo 17.
     */
    public static int[] paletteOrder = {0, 14, 6, 2, 12, 3, 11, 4, 5, 14, 1, 16, 7, 10, 8, 15, 9, 13};
    /**
     * Current blended colour for each tinting slot; meaningful only while tintActive is set for
     * that slot.
     */
    private static int[] tintColors = new int[7];
    /**
     * Bit numbers tested in the owned mask, in the order drawHotbar lays them out; each also
     * indexes hudIcons.
     */
    private static final int[] hotbarSlots = {6, 3, 4, 5, 7, 8, 9, 10, 11, 12, 20, 15, 16};
    /**
     * Score fade state: fadeValue is shown for fadeDuration units while fadeActive is set.
     */
    private static int fadeDuration = 1000;
    private static int fadeValue = 0;
    private static int fadeElapsed = 0;
    private static boolean fadeActive = false;
    /**
     * Chooses whether the score fade is drawn above the actors or below them.
     */
    private static boolean overlayOnTop = false;
    /**
     * Per-slot tint state for rows 0 to 5 and text slot 6: direction, mode, elapsed time, duration
     * and target amount.
     */
    private static boolean[] tintActive = new boolean[7];
    private static boolean[] tintBrighten = new boolean[7];
    private static int[] tintMode = new int[7];
    private static int[] tintElapsed = new int[7];
    private static int[] tintDuration = new int[7];
    private static int[] tintTarget = new int[7];
    /**
     * 0 hidden, 1 just started, 2 fading in, 3 shown, 4 fading out; see updateText.
     */
    private static int textState;
    private static int textTimer;
    private static String textMessage;
    /**
     * One byte per progress cell, 510 per level, unpacked from bitmapData.
     */
    private static byte[][] bitmapRows;
    /**
     * Sixteen packed bitmaps of 16 words each, one per level; unpackBits reads each word least
     * significant bit first.
     */
    public static final int[][] bitmapData = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -536838143, 2080403456, 1065369088, 130027392,
            32506848},
            {0, 0, 0, 0, 0, 0, 0, 25166592, 6291648, 1572912, 393228, -1073643517, 805330944, 201332736, 50333184,
            31457664},
            {0, 0, 0, 0, 0, 0, 100666368, 62916480, 6291648, 1572912, 393228, -1073643517, 805330944, 503331840,
            130027392, 134088688},
            {0, 0, 0, 0, -268386304, 2080438273, 520109568, 130027392, 16253920, 4063356, -1072725985, -268181497,
            1040251905, 260054784, 65013696, 16253424},
            {0, 1048576, 262152, -2147418110, 1610661889, 939552768, 100670464, 25166592, 6291648, 1572912, -2145419234,
            -536625145, 2013327361, 503331840, 534781824, 536756220},
            {0, 0, 0, 0, 0, -8257792, 1071677376, 536625144, 66979836, -1057521153, 1882775665, 470693916, -956068345,
            1908466561, 477116640, 264113720},
            {4194432, 1048608, 262152, -1073512441, 1879105537, 469776384, 117444096, 29361024, 7340256, 1835064,
            -1072726002, -268181497, -33490943, 1065385728, 266346432, 66586608},
            {0, 1048576, 262152, -2147418110, 536887296, 134221824, 33555456, 29360384, 5243104, 1310760, -1073414134,
            -268181497, -301926399, 830497536, 405811296, 235801624},
            {4194432, 1048608, 917512, -1073512441, -134160383, 1040219136, 260054784, 65013696, 16253424, 4063356,
            -1072725985, -268181497, -33490943, 1065385728, 266346432, 66586608},
            {0, 0, 0, 0, 0, 0, 0, 6291456, 3670128, -1071677380, -32514033, -9175097, -3145795, -786457, -65539,
            1073741823},
            {34078720, 8519940, 1075871809, 941387792, -1912136690, -478034173, 954233280, 238558320, 66979612,
            -1057521193, 1882775665, 470693916, -956068345, 1908466561, 477116640, 133959672},
            {0, 0, 0, 67108864, 17302032, -2132672380, -533086093, 2147450876, -838624249, 1937827585, 484456896,
            121114224, 30278556, -294681, -130025217, 1041234975},
            {0, 0, 0, 0, 0, -1073676286, -134160383, 2130738176, 1608564608, 1073512432, -536887298, -268435457,
            -134217729, -67108865, -33554433, 1056964607},
            {0, 0, 262152, -1073512446, -134090751, -1098875904, 1071669056, 804921328, -805332995, -201332737,
            2096691707, 524172924, -942698593, -235674649, 2088564985, 536821758},
            {0, 117440512, 29361024, 15729120, 3932264, -2146500578, -286277625, -71567497, -536870913, -35, -1, -1, -1,
            -1, -1, 1073741823},
            {0, 0, 0, 0, 0, 0, 2029019328, -202932484, -126816031, -470290820, 7365105, 0, 0, 0, 0, 0}};
    /**
     * Number of lit-able cells per level; drawScoreBar lights this many times value / total. The
     * last entry keeps level 15 well defined.
     */
    public static final int[] barCellCounts = {45, 40, 69, 123, 110, 175, 128, 81, 154, 180, 186, 183, 247, 255, 328,
            Integer.MAX_VALUE};

    /**
     * Returns the sum of the absolute red, green and blue differences, from 0 for equal colours up
     * to 765; handleEvent case 87 compares it against 96.
     */
    private static int colorDistance(int a, int b) {
        int dr = Math.abs(((b >> 16) & 0xFF) - ((a >> 16) & 0xFF));
        int dg = Math.abs(((b >> 8) & 0xFF) - ((a >> 8) & 0xFF));
        int db = Math.abs(((b >> 0) & 0xFF) - ((a >> 0) & 0xFF));
        return dr + dg + db;
    }

    private static void setTransitionCounter(int count) {
        transitionCounter = count;
    }

    /**
     * Returns the effect layers to idle: tints, text, score fade, particles, lane sprite, delayed
     * effects, bursts and trail are all dropped, and the shake timer is zeroed so update clears
     * the offsets on its next call. initTrail reads GameEngine.playerRows, so the player row must
     * already hold a position.
     */
    private static final void resetStage() {
        clearTints();
        clearText();
        fadeActive = false;
        clearParticles();
        resetStageSprite();
        clearEffects();
        clearBursts();
        initTrail();
        clearTrailTimers();
        shakeTimer = 0;
    }

    /**
     * Puts the lane units back on the middle sprite set, index 1, rewound to frame 0. update calls
     * this whenever a lane animation other than the ending one finishes, which also ends the index
     * 0 or 2 sets chosen by powers 17 and 18.
     */
    private static final void resetStageSprite() {
        stageIndex = 1;
        currentStageSprite = stageSpritesA[stageIndex];
        currentStageSprite.setFrame(0);
        currentStageOverlay = stageSpritesC[stageIndex];
    }

    /**
     * Only the timer slot is zeroed; every other method skips a particle whose timer is not
     * positive, so the remaining fields can be left as they were.
     */
    private static final void clearParticles() {
        for (int i = 0; i < PARTICLES; i++) {
            particleData[i * 8 + 5] = 0; // Offset 5 is the timer
        }
    }

    /**
     * Moves every live particle by its velocity times delta and counts its timer down. Positions
     * are 8-bit fixed point, so a velocity of 256 moves one pixel per unit of delta, and smaller
     * velocities still drift over several updates.
     */
    private static final void updateParticles(int delta) {
        // Element 4 of the frame data is read as the frame count everywhere in this class; this
        // one value sets the last frame for all three stamped sprites.
        short frameCount = towerSpriteA.getFrameData()[4];
        for (int i = 0; i < PARTICLES; ++i) {
            int p = i * 8;
            if (particleData[p + 5] > 0) {
                particleData[p + 5] -= delta;
                int type = particleData[p + 4];
                particleData[p] += particleData[p + 2] * delta;
                particleData[p + 1] += particleData[p + 3] * delta;
                if (particleData[p + 5] <= 0) {
                    // expired particles leave their last frame on the background
                    int x = particleData[p] >> 8;
                    int y = particleData[p + 1] >> 8;
                    // Only types 2, 4 and 6, which play toward their last frame in drawParticles,
                    // are stamped onto the off-screen canvas; their mirror types 3, 5, 7 and all
                    // others vanish without trace.
                    switch (type) {
                        case 2:
                            towerSpriteB.setFrame(frameCount - 1);
                            towerSpriteB.paint(canvasGraphics, x, y);
                            break;
                        case 4:
                            towerSpriteC.setFrame(frameCount - 1);
                            towerSpriteC.paint(canvasGraphics, x, y);
                            break;
                        case 6:
                            towerSpriteA.setFrame(frameCount - 1);
                            towerSpriteA.paint(canvasGraphics, x, y);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Paints every live particle at its integer position, with sprite and frame chosen by type.
     * The frame comes from frames * life / maxLife: types 1, 3, 5, 7, 13 and 14 use it directly,
     * starting at the last frame and running down to 0, while the others subtract it from the last
     * frame and run up from 0. Example: 4 frames, maxLife 300, life 150 gives frame 2 for type 3
     * and 4 - 1 - 2 = 1 for type 2.
     */
    private static final void drawParticles(Graphics graphics) {
        // Frame counts are read once per call rather than once per particle.
        short hud6Frames = hudSprites[6].getFrameData()[4];
        short beamBFrames = beamSpriteB.getFrameData()[4];
        short hud8Frames = hudSprites[8].getFrameData()[4];
        short beamCFrames = beamSpriteC.getFrameData()[4];
        short coinFrames = coinSprite.getFrameData()[4];
        short coinAFrames = coinSpriteA.getFrameData()[4];
        short towerAFrames = towerSpriteA.getFrameData()[4];
        short towerBFrames = towerSpriteB.getFrameData()[4];
        short towerCFrames = towerSpriteC.getFrameData()[4];
        for (int i = 0; i < PARTICLES; ++i) {
            int p = i * 8;
            if (particleData[p + 5] > 0) {
                int type = particleData[p + 4];
                int x = particleData[p] >> 8;
                int y = particleData[p + 1] >> 8;
                int life = particleData[p + 5];
                int maxLife = particleData[p + 6];
                Sprite sprite = null;
                int frame = 0;
                switch (type) {
                    case 1:
                        // At full life the quotient equals the frame count, so it is clamped to
                        // the last frame.
                        if ((frame = hud6Frames * life / maxLife) >= hud6Frames) {
                            frame = hud6Frames - 1;
                        }
                        sprite = hudSprites[6];
                        break;
                    case 2:
                        // At full life this is -1; the check after the switch raises it to 0.
                        if ((frame = towerBFrames - 1 - towerBFrames * life / maxLife) >= towerBFrames) {
                            frame = towerBFrames - 1;
                        }
                        sprite = towerSpriteB;
                        break;
                    case 3:
                        if ((frame = towerBFrames * life / maxLife) >= towerBFrames) {
                            frame = towerBFrames - 1;
                        }
                        sprite = towerSpriteB;
                        break;
                    case 4:
                        if ((frame = towerCFrames - 1 - towerCFrames * life / maxLife) >= towerCFrames) {
                            frame = towerCFrames - 1;
                        }
                        sprite = towerSpriteC;
                        break;
                    case 5:
                        if ((frame = towerCFrames * life / maxLife) >= towerCFrames) {
                            frame = towerCFrames - 1;
                        }
                        sprite = towerSpriteC;
                        break;
                    case 6:
                        if ((frame = towerAFrames - 1 - towerAFrames * life / maxLife) >= towerAFrames) {
                            frame = towerAFrames - 1;
                        }
                        sprite = towerSpriteA;
                        break;
                    case 7:
                        if ((frame = towerAFrames * life / maxLife) >= towerAFrames) {
                            frame = towerAFrames - 1;
                        }
                        sprite = towerSpriteA;
                        break;
                    // Types 8, 9, 11 and 12 clamp before subtracting, so they start exactly at
                    // frame 0 and never go negative; type 9 takes beamSpriteB's frame count for
                    // beamSpriteA.
                    case 8: {
                        int forward;
                        if ((forward = beamBFrames * life / maxLife) >= beamBFrames) {
                            forward = beamBFrames - 1;
                        }
                        frame = beamBFrames - 1 - forward;
                        sprite = beamSpriteB;
                        break;
                    }
                    case 9: {
                        int forward;
                        if ((forward = beamBFrames * life / maxLife) >= beamBFrames) {
                            forward = beamBFrames - 1;
                        }
                        frame = beamBFrames - 1 - forward;
                        sprite = beamSpriteA;
                        break;
                    }
                    case 11: {
                        int forward;
                        if ((forward = beamCFrames * life / maxLife) >= beamCFrames) {
                            forward = beamCFrames - 1;
                        }
                        frame = beamCFrames - 1 - forward;
                        sprite = beamSpriteC;
                        break;
                    }
                    case 12: {
                        int forward;
                        if ((forward = hud8Frames * life / maxLife) >= hud8Frames) {
                            forward = hud8Frames - 1;
                        }
                        frame = hud8Frames - 1 - forward;
                        sprite = hudSprites[8];
                        break;
                    }
                    case 13:
                        if ((frame = coinFrames * life / maxLife) >= coinFrames) {
                            frame = coinFrames - 1;
                        }
                        sprite = coinSprite;
                        break;
                    case 14:
                        if ((frame = coinAFrames * life / maxLife) >= coinAFrames) {
                            frame = coinAFrames - 1;
                        }
                        // Type 14 picks its sprite at draw time, so a particle started before a
                        // slide switches sprite while slideMode is non-zero.
                        if (slideMode == 0) {
                            sprite = coinSpriteA;
                            break;
                        }
                        sprite = coinSpriteB;
                        break;
                    default:
                        break;
                }
                // Catches the -1 produced at full life by types 2, 4 and 6.
                if (frame < 0) {
                    frame = 0;
                }
                sprite.setFrame(frame);
                sprite.paint(graphics, x, y);
            }
        }
    }

    /**
     * Writes a particle into the next ring slot, overwriting whatever was there once all 200 are
     * in use, so the oldest particle is lost. x and y are pixels stored shifted left by 8; dx and
     * dy are already in 1/256 pixel per unit of delta. ttl is stored twice so drawParticles can
     * compute the fraction of life left, and owner is a tile index that killParticles matches, or
     * -1 for none.
     */
    private static final void spawnParticle(int x, int y, int dx, int dy, int ttl, int type, int owner) {
        final int p = particleCursor * 8;
        particleData[p] = x << 8;
        particleData[p + 1] = y << 8;
        particleData[p + 2] = dx;
        particleData[p + 3] = dy;
        particleData[p + 5] = ttl; // timer
        particleData[p + 6] = ttl; // max timer
        particleData[p + 4] = type;
        particleData[p + 7] = owner;
        ++particleCursor;
        particleCursor %= PARTICLES;
    }

    /**
     * Ends particles early. owner -1 ends every live particle that has an owner and leaves unowned
     * ones alone; any other value ends only that owner's particles. Ended particles get owner -1,
     * so a repeat call for the same owner finds nothing.
     */
    private static final void killParticles(int owner) {
        for (int i = 0; i < PARTICLES; ++i) {
            int p = i * 8;
            if (particleData[p + 5] > 0 && (owner == -1 && particleData[p + 7] != -1 || particleData[p + 7] == owner)) {
                particleData[p + 5] = 0; // Offset 5 is the timer
                particleData[p + 7] = -1; // Offset 7 is the owner
            }
        }
    }

    /**
     * Cancels effects still waiting out their delay (progress below delay) for the given owner, or
     * every owned effect when owner is -1; effects already past their delay run to the end. A
     * cancelled effect never reaches the step in updateEffects that erases its tile.
     */
    private static final void killEffects(int owner) {
        for (int i = 0; i < EFFECTS; ++i) {
            int e = i * 9;
            if (effects[e] == 1 && effects[e + 5] < effects[e + 4]
                    && (owner == -1 && effects[e + 8] != -1 || effects[e + 8] == owner)) {
                effects[e] = 0;
            }
        }
    }

    /**
     * Starts a floating number that lives for 500 units of delta, in a five-slot ring that
     * overwrites the oldest.
     */
    private static final void addBurst(int x, int y, int value) {
        final int b = burstCursor * 4;
        burstData[b] = x;
        burstData[b + 1] = y;
        burstData[b + 2] = 500;
        burstData[b + 3] = value;
        ++burstCursor;
        burstCursor %= BURSTS;
    }

    private static final void clearBursts() {
        for (int i = 0; i < BURSTS; ++i) {
            burstData[i * 4 + 2] = 0;
        }
    }

    /**
     * Counts every slot down whether live or not; values below zero are harmless because
     * drawBursts paints only positive ones.
     */
    private static final void decayBursts(int delta) {
        for (int i = 0; i < BURSTS; ++i) {
            burstData[i * 4 + 2] -= delta;
        }
    }

    /**
     * As remaining life runs from 500 to 0, the scale passed to drawNumber grows from 0 to 1000
     * (256 is full size, so about four times at the end) and the colour moves from palette slot 0
     * toward white, since blendColor's weight favours its second colour. Example: with 250 left,
     * scale is 500, about double size, and the weight is 127, roughly halfway.
     */
    private static final void drawBursts(Graphics graphics) {
        final int white = 16777215;
        final int textColor = palettes[palette][0];
        for (int i = 0; i < BURSTS; ++i) {
            int b = i * 4;
            if (burstData[b + 2] > 0) {
                int scale = 1000 - 1000 * burstData[b + 2] / 500;
                graphics.setColor(blendColor(white, textColor, 255 * burstData[b + 2] / 500));
                drawNumber(graphics, labelSprite, burstData[b], burstData[b + 1], burstData[b + 3], scale, true, false);
            }
        }
    }

    /**
     * Sizes both off-screen buffers to the screen, makes the first one the drawing target, loads
     * the digit, label, letter and enemy icon sprites with a picture of each icon in itemImages,
     * and fills labels and bitmapRows. Entries of hudIconIds equal to -1 leave a null in hudIcons,
     * which update skips, and in itemImages.
     */
    public static void initialize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        frameTicks = 0;
        frameImages = new Image[2];
        for (int i = 0; i < 2; ++i) {
            frameImages[i] = Image.createImage(screenWidth, screenHeight);
        }
        frontImage = frameImages[0];
        backImage = frameImages[1];
        frontIsFirst = true;
        canvasGraphics = frontImage.getGraphics();
        digitSprites = new Sprite(Sprite.load(new int[]{65579}), true);
        labelSprite = new Sprite(Sprite.load(new int[]{131114}), true);
        letterSprites = new Sprite(Sprite.load(new int[]{327684}), true);
        hudIcons = new Sprite[hudIconIds.length];
        itemImages = new Image[hudIconIds.length][];
        for (int i = 0; i < hudIconIds.length; ++i) {
            if (hudIconIds[i] != -1) {
                hudIcons[i] = new Sprite(Sprite.load(new int[]{hudIconIds[i]}), true);
                // The help pages show each item as a picture of its icon.
                Image picture = Image.createImage(hudIcons[i].getWidth(), hudIcons[i].getHeight());
                hudIcons[i].paint(picture.getGraphics(), hudIcons[i].getAnchorX(), hudIcons[i].getAnchorY());
                itemImages[i] = new Image[]{picture};
            }
        }
        loadLabels();
        loadBitmaps();
    }

    /**
     * labels lines up index for index with labelKeys and hudIconIds; startText looks messages up
     * by that same index.
     */
    private static void loadLabels() {
        labels = new String[labelKeys.length];
        for (int i = 0; i < labelKeys.length; ++i) {
            labels[i] = GameScreen.readString(labelKeys[i]);
        }
    }

    /**
     * Turns rowHeights into screen boundaries: each height is scaled by 18/10 with integer
     * division, row 4 is stretched to at least the digit height plus 7 for the number drawn at
     * rowTops[4] + 5, and the last boundary is forced to screenHeight so the six rows always fill
     * the screen. Example: heights 28, 52, 30 and 3 give tops 0, 50, 143, 197 and 202. Needs
     * digitSprites, so initialize must have run.
     */
    private static final void computeRowLayout() {
        // The array is allocated once and overwritten on later calls.
        if (rowTops == null) {
            rowTops = new int[7];
        }
        int accum = 0;
        rowTops[0] = 0;
        for (int i = 0; i < 6; i++) {
            int h = rowHeights[i] * 18 / 10;
            if (i == 4) {
                accum += Math.max(digitSprites.getHeight() + 7, h);
            } else {
                accum += h;
            }
            // Force last row to reach the bottom of the screen
            if (i == 5) {
                accum = screenHeight;
            }
            rowTops[i + 1] = accum;
        }
    }

    /**
     * Reacts to event 34 for a tile slot. Particles owned by the tile are ended first. Marker
     * tiles (types 1 and 6) switch their marker to its active animation and get a
     * shrinking-outline sparkle; other tiles queue a delayed effect whose delay and loop count
     * come from kind.
     */
    private static final void spawnUnit(int index, int kind) {
        // A pulse on slot 6, the text colour, starts unless DCWall.gameMode is 3.
        if (DCWall.gameMode != 3) {
            startTint(6, 1, true, 500, 2236962);
        }
        int column = GameEngine.tileX(GameEngine.tileWords[index]);
        int row = GameEngine.tileY(GameEngine.tileWords[index]);
        int x = GameEngine.toPixelX(column);
        int y = GameEngine.toPixelY(row);
        int type = GameEngine.tileType(GameEngine.tileWords[index]);
        killParticles(index);
        if (type == 1) {
            markerActive = true;
            markerHidden = true;
            // Marker type 1 erases its area at once at the marker sprite's size, while type 6 asks
            // for a full redraw instead.
            drawRowRect(x, y, markerSpriteA.getWidth(), markerSpriteA.getHeight());
            addSparkle(x, y, 512, 50, 400, 24, 0, 2);
            startTint(5, 1, true, 200, 3355443);
        } else if (type == 6) {
            markerBActive = true;
            markerBHidden = true;
            redrawPending = true;
            addSparkle(x, y, 512, 50, 400, 24, 0, 2);
        } else {
            // Sizes 1 to 3 map to 12x15, 24x15 and 24x30 pixels; the same table appears in
            // spawnUnitEffects and updateEffects, so a change must go into all three. Here any
            // other size keeps 100x100.
            int size = GameEngine.tileSize(GameEngine.tileWords[index]);
            int width = 100;
            int height = 100;
            switch (size) {
                case 1:
                    width = 12;
                    height = 15;
                    break;
                case 2:
                    width = 24;
                    height = 15;
                    break;
                case 3:
                    width = 24;
                    height = 30;
                    break;
                default:
                    break;
            }
            int delay = 0;
            int loops = 0;
            switch (kind) {
                case 1:
                    delay = 800;
                    loops = 2;
                    break;
                case 2:
                    loops = 0;
                    delay = 300;
                    break;
                case 3:
                    loops = 0;
                    // Math.abs keeps the delay in 0 to 299 whatever the sign of the remainder.
                    delay = Math.abs(GameEngine.nextRandom() % 300);
                    break;
                case 4:
                    delay = 800;
                    loops = 2;
                    break;
                default:
                    break;
            }
            addEffect(x, y, size, kind, delay, loops, index);
            if (frenzyMode) {
                setShake(500, 2);
            }
            // With a zero delay the effect record starts already past its delay (progress 0 is not
            // below delay 0), so updateEffects never erases the tile; it must be erased here. Kind
            // 0 and unknown kinds take this path.
            if (delay <= 0) {
                drawRowRect(x, y, width, height);
            }
        }
        if (GameEngine.eventId == 2) {
            arrowsVisible = true;
        }
    }

    private static final void updateRowPalette() {
        if (GameEngine.mode == 3) {
            palette = 17;
            return;
        }
        if (DCWall.gameMode == 4) {
            palette = paletteOrder[(DCWall.scoreOffset + GameEngine.currentLevel) % 17];
            return;
        }
        if (DCWall.gameMode != 2) {
            switch (DCWall.difficulty) {
                case 1:
                    palette = 3 * GameEngine.currentLevel / GameEngine.levelSpan;
                    return;
                case 2:
                    palette = 3 + 4 * GameEngine.currentLevel / GameEngine.levelSpan;
                    return;
                case 3:
                    palette = 7 + 5 * GameEngine.currentLevel / GameEngine.levelSpan;
                    return;
                case 4:
                    palette = 12 + 5 * GameEngine.currentLevel / GameEngine.levelSpan;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles event 40 by eventKind, with duration used for slides. Several ifs can match one
     * call: kind 2 becomes a slide when GameEngine.eventKind is 1 and then also runs the slide
     * block. Kind 1 resets the stage and every power mode, kind 3 prepares the lock sprite and a
     * delayed redraw, kind 5 or a slide swaps buffers, kind 4 recolours, kind 11 starts the bonus
     * phase, and kinds 7 and 9 hide enemies and power effects.
     */
    private static final void onEvent(int eventKind, int duration) {
        boolean slide = false;
        if (eventKind == 1) {
            resetStage();
            updateRowPalette();
            frenzyMode = false;
            laserMode = false;
            slowMode = false;
            magnetMode = false;
            bombMode = false;
            fading = false;
            effectsVisible = false;
            enemiesVisible = false;
            markerBHidden = false;
        }
        if (eventKind == 2) {
            switch (GameEngine.eventKind) {
                case 1:
                    // This only marks the slide; the block below sets slideMode again from
                    // GameEngine.eventKind.
                    slideMode = 1;
                    slide = true;
                    break;
                default:
                    break;
            }
        }
        if (eventKind == 3) {
            hudHidden = false;
            arrowsVisible = false;
            effectsVisible = true;
            enemiesVisible = true;
            resetStage();
            currentStageSprite = lockSprite;
            currentStageSprite.setFrame(0);
            playerSprite.setFrame(0);
            redrawPending = true;
            setTransitionCounter(2);
            markerHidden = false;
        }
        // The old front image becomes backImage and keeps showing the previous level while draw
        // slides between the two; the current level is painted into the new front before the slide
        // starts, so the incoming image is complete from its first frame.
        if (eventKind == 5 || slide) {
            arrowsVisible = false;
            // Pending owned particles and delayed effects belong to the outgoing image, so they
            // are ended before the swap.
            killParticles(-1);
            killEffects(-1);
            if (frontIsFirst) {
                frontImage = frameImages[1];
                backImage = frameImages[0];
                frontIsFirst = false;
            } else {
                frontImage = frameImages[0];
                backImage = frameImages[1];
                frontIsFirst = true;
            }
            canvasGraphics = frontImage.getGraphics();
            updateRowPalette();
            drawLayers(canvasGraphics);
            drawSpawnIcons(canvasGraphics, GameEngine.currentLevel);
            drawWaveBanner(canvasGraphics);
            // Forces a full redraw on the third update from now.
            setTransitionCounter(2);
            elapsedTime = 0;
            slideOffset = 0;
            totalDuration = duration;
            markerHidden = false;
            // Event kinds 1, 3 and 4 slide downward (mode 1) and kind 2 upward (mode 2); update
            // runs the slide until duration is used up.
            switch (GameEngine.eventKind) {
                case 1:
                case 3:
                case 4:
                    slideMode = 1;
                    break;
                case 2:
                    slideMode = 2;
                    break;
                default:
                    break;
            }
        }
        if (eventKind == 4) {
            updateRowPalette();
            redrawPending = true;
        }
        if (eventKind == 11) {
            setPhase(4);
            // When DCWall.gameMode is 1 and the level's first data field is 3, the bonus also
            // pulses slot 6 and shows label 19.
            if (DCWall.gameMode == 1 && GameEngine.levelData[GameEngine.currentLevel][0] == 3) {
                startTint(6, 1, true, 400, 16777215);
                startText(19);
            }
        }
        if (eventKind == 7) {
            effectsVisible = false;
            enemiesVisible = false;
        }
        if (eventKind == 9) {
            effectsVisible = false;
            enemiesVisible = false;
        }
    }

    /**
     * Handles event 45 for a tile slot. Kind 4 leaves a forward-playing tower particle owned by
     * the tile, so spawnUnit can cancel it, plus five unowned type-1 particles scattered from the
     * tile centre. Kind 2 throws five type-12 particles in one shared random direction. Kinds 5
     * and 0 repaint the tile and play the tower animation backward, kind 0 erasing the tile area
     * first.
     */
    private static final void spawnUnitEffects(int kind, int index) {
        int tileWord = GameEngine.tileWords[index];
        int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
        int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
        int size = GameEngine.tileSize(tileWord);
        int width = 0;
        int height = 0;
        switch (size) {
            case 1:
                width = 12;
                height = 15;
                break;
            case 2:
                width = 24;
                height = 15;
                break;
            case 3:
                width = 24;
                height = 30;
                break;
            default:
                break;
        }
        if (kind == 4) {
            int type = 0;
            switch (size) {
                case 1:
                    type = 6;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 4;
                    break;
                default:
                    break;
            }
            spawnParticle(x, y, 0, 0, 300, type, index);
            for (int i = 0; i < 5; ++i) {
                // This extra call only advances the random sequence; its value is discarded.
                GameEngine.nextRandom();
                spawnParticle(x + (width >> 1) + GameEngine.nextRandom() % (width >> 1),
                        y + (height >> 1) + GameEngine.nextRandom() % (height >> 1), 0, 0,
                        500 + GameEngine.nextRandom() % 250, 1, -1);
            }
        } else if (kind == 2) {
            // One direction serves all five particles, so they move together; only their start
            // points differ by a remainder modulo 11.
            int dir = GameEngine.nextRandom();
            for (int i = 0; i < 5; ++i) {
                spawnParticle(x + GameEngine.nextRandom() % 11, y + GameEngine.nextRandom() % 11,
                        GameEngine.sin(dir) >> 11, GameEngine.cos(dir) >> 11,
                        300 + Math.abs(GameEngine.nextRandom() % 400), 12, -1);
            }
        } else {
            if (kind == 5) {
                drawTile(canvasGraphics, tileWord);
                int type = 0;
                switch (size) {
                    case 1:
                        type = 7;
                        break;
                    case 2:
                        type = 3;
                        break;
                    case 3:
                        type = 5;
                        break;
                    default:
                        break;
                }
                spawnParticle(x, y, 0, 0, 500, type, -1);
                return;
            }
            if (kind == 0) {
                drawRowRect(x, y, width, height);
                drawTile(canvasGraphics, tileWord);
                int type = 0;
                switch (size) {
                    case 1:
                        type = 7;
                        break;
                    case 2:
                        type = 3;
                        break;
                    case 3:
                        type = 5;
                        break;
                    default:
                        break;
                }
                spawnParticle(x, y, 0, 0, 300, type, -1);
            }
        }
    }

    /**
     * Entry point for game events. The low 8 bits of event select the action and, for event 10,
     * the bits above select the power; param and index change meaning per event, often a tile
     * slot, a row index or a duration. Nothing is painted to the screen here, though some cases
     * repaint tiles into the off-screen image.
     */
    public static void handleEvent(int event, int param, int index) {
        switch (event & 0xff) {
            case 10: {
                int powerId = event >> 8;
                int type;
                // Powers 0, 1 and 21 get a type-9 particle; every other power gets type 8 and a
                // brief tint of rows 3 and 5.
                switch (powerId) {
                    case 0:
                    case 1:
                    case 21:
                        type = 9;
                        break;
                    default:
                        type = 8;
                        startRowTints(1, true, 400, 1118481);
                        break;
                }
                // powerId doubles as the labels index for the message shown.
                startText(powerId);
                spawnParticle(GameEngine.toScreenX(param), GameEngine.toScreenY(index), 0, 0, 500, type, -1);
                // Modes switched on here are switched off by event 61 when param carries the same
                // number.
                switch (powerId) {
                    case 3:
                        slowMode = true;
                        break;
                    case 8:
                        laserMode = true;
                        break;
                    case 9:
                        magnetMode = true;
                        magnetLevel = 1;
                        break;
                    case 10:
                        frenzyMode = true;
                        break;
                    case 12:
                        bombMode = true;
                        break;
                    case 17:
                        // Powers 17 and 18 move the lane units to sprite set 2 or 0; event 61, or
                        // the end of the new animation in update, restores set 1.
                        stageIndex = 2;
                        currentStageSprite = stageSpritesA[stageIndex];
                        currentStageOverlay = stageSpritesC[stageIndex];
                        break;
                    case 18:
                        stageIndex = 0;
                        currentStageSprite = stageSpritesA[stageIndex];
                        currentStageOverlay = stageSpritesC[stageIndex];
                        break;
                    default:
                        break;
                }
                return;
            }
            // Bumps a lane pulse, where index is the pulse slot 0 or 1, stronger in slow mode, and
            // turns on the shield for 50 units with the flag set, which drawPlayer shows as frame
            // 2.
            case 12:
                if (slowMode) {
                    setPulseSlot(200, 5, index);
                } else {
                    setPulseSlot(200, 3, index);
                }
                setTimer(0, 50, true);
                return;
            // Tile types 2 and 5 throw 3 or 2 type-12 particles from the player in random
            // directions; types 4 and 5 also repaint their icon in its new state.
            case 14: {
                int tileWord = GameEngine.tileWords[index];
                int tileType = GameEngine.tileType(tileWord);
                int count = 0;
                switch (tileType) {
                    case 2:
                        count = 3;
                        break;
                    case 4:
                        drawIconRow(canvasGraphics, tileWord);
                        break;
                    case 5:
                        drawIconRowAlt(canvasGraphics, tileWord);
                        count = 2;
                        break;
                    default:
                        break;
                }
                // param selects the player row; its fields 4 and 5 are the world position.
                int[] row = GameEngine.playerRows[param];
                int spawnX = GameEngine.toScreenX(row[4]);
                int spawnY = GameEngine.toScreenY(row[5]);
                for (int i = 0; i < count; ++i) {
                    int dir = GameEngine.nextRandom() % 255;
                    spawnParticle(spawnX, spawnY, GameEngine.sin(dir) >> 12, GameEngine.cos(dir) >> 12,
                            300 + GameEngine.nextRandom() % 80, 12, -1);
                }
                break;
            }
            // index 1 and 2 run the shield timer with the flag off, 3 and 4 with it on; param is
            // the timer slot, and only slot 0 exists.
            case 16:
                switch (index) {
                    case 1:
                    case 2:
                        setTimer(param, 50, false);
                        break;
                    case 3:
                    case 4:
                        setTimer(param, 50, true);
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                setPhase(2);
                return;
            // Starts the ending sequence: the lane units switch to the ending set, which
            // drawLaneUnit hides once finished, marker B is hidden, and all six rows pulse toward
            // 0 over 1000 units, since subtracting an amount with every channel at 255 clears
            // them. clearTints comes first because startTint ignores slots already tinting.
            case 33:
                currentStageSprite = stageSpritesB[stageIndex];
                currentStageSprite.setFrame(0);
                setPhase(3);
                hudHidden = true;
                clearTints();
                startTint(0, 1, false, 1000, 16777215);
                startTint(1, 1, false, 1000, 16777215);
                startTint(2, 1, false, 1000, 16777215);
                startTint(3, 1, false, 1000, 16777215);
                startTint(4, 1, false, 1000, 16777215);
                startTint(5, 1, false, 1000, 16777215);
                markerHidden = true;
                initTrail();
                clearTrailTimers();
                return;
            // param is the tile slot and index the kind handed on to spawnUnit.
            case 34:
                spawnUnit(param, index);
                return;
            // param is the number shown; the burst appears at the tile's pixel position.
            case 35: {
                int tileWord = GameEngine.tileWords[index];
                addBurst(GameEngine.toPixelX(GameEngine.tileX(tileWord)),
                        GameEngine.toPixelY(GameEngine.tileY(tileWord)), param);
                return;
            }
            // A short type-11 particle at the position of enemy row param.
            case 36:
                spawnParticle(GameEngine.toScreenX(GameEngine.enemyRows[param][4]),
                        GameEngine.toScreenY(GameEngine.enemyRows[param][5]), 0, 0, 150, 11, -1);
                return;
            case 37: {
                int tileWord = GameEngine.tileWords[param];
                switch (GameEngine.tileType(tileWord)) {
                    case 4:
                        drawIconRow(canvasGraphics, tileWord);
                        break;
                    case 5:
                        drawIconRowAlt(canvasGraphics, tileWord);
                        break;
                    default:
                        break;
                }
                return;
            }
            // param is the event kind and index the slide duration for onEvent.
            case 40:
                onEvent(param, index);
                return;
            case 45:
                spawnUnitEffects(param, index);
                return;
            // param 4 pulses rows 5 and 3, and row 4 outside gameMode 3, darker by a fixed amount
            // over 3000 units.
            case 60:
                switch (param) {
                    case 4:
                        startTint(5, 1, false, 3000, 7829367);
                        startTint(3, 1, false, 3000, 7829367);
                        if (DCWall.gameMode != 3) {
                            startTint(4, 1, false, 3000, 7829367);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 61:
                switch (param) {
                    case 3:
                        slowMode = false;
                        break;
                    case 8:
                        laserMode = false;
                        break;
                    case 9:
                        magnetMode = false;
                        break;
                    case 10:
                        frenzyMode = false;
                        break;
                    case 12:
                        bombMode = false;
                        break;
                    case 17:
                    case 18:
                        stageIndex = 1;
                        currentStageSprite = stageSpritesA[stageIndex];
                        currentStageOverlay = stageSpritesC[stageIndex];
                        break;
                    default:
                        break;
                }
                return;
            case 64:
                setShake(2000, 7);
                return;
            // param picks which row table index refers to (5 grapple, 11 hazard, 12 bomb); any
            // other value leaves the sparkle at 0, 0.
            case 66: {
                int spawnX = 0;
                int spawnY = 0;
                switch (param) {
                    case 5:
                        spawnX = GameEngine.toScreenX(GameEngine.grappleRows[index][1]);
                        spawnY = GameEngine.toScreenY(GameEngine.grappleRows[index][3]);
                        break;
                    case 11:
                        spawnX = GameEngine.toScreenX(GameEngine.hazardRows[index][1]);
                        spawnY = GameEngine.toScreenY(GameEngine.hazardRows[index][2]);
                        break;
                    case 12:
                        spawnX = GameEngine.toScreenX(GameEngine.bombRows[index][1]);
                        spawnY = GameEngine.toScreenY(GameEngine.bombRows[index][2]);
                        break;
                    default:
                        break;
                }
                addSparkle(spawnX, spawnY, 10, 200, 300 + Math.abs(GameEngine.nextRandom() % 200), 10, 0, 1);
                return;
            }
            case 70:
                switch (param) {
                    case 0:
                        magnetLevel = 1;
                        break;
                    case 1:
                        magnetLevel = 2;
                        break;
                    case 2:
                        magnetLevel = 3;
                        break;
                    default:
                        break;
                }
                return;
            // Starts the warp animation unless one is running; a repeat while fading falls out of
            // the switch and does nothing.
            case 71:
                if (!fading) {
                    fadeSprite.setFrame(0);
                    fading = true;
                    return;
                }
                break;
            case 74:
                arrowsVisible = true;
                return;
            // Cases 76 and 77 pulse all six rows darker or brighter over param units; clearTints
            // runs first so the new pulse replaces any running one.
            case 76:
                clearTints();
                startTint(0, 1, false, param, 16777215);
                startTint(1, 1, false, param, 16777215);
                startTint(2, 1, false, param, 16777215);
                startTint(3, 1, false, param, 16777215);
                startTint(4, 1, false, param, 16777215);
                startTint(5, 1, false, param, 16777215);
                return;
            case 77:
                clearTints();
                startTint(0, 1, true, param, 16777215);
                startTint(1, 1, true, param, 16777215);
                startTint(2, 1, true, param, 16777215);
                startTint(3, 1, true, param, 16777215);
                startTint(4, 1, true, param, 16777215);
                startTint(5, 1, true, param, 16777215);
                return;
            // Same buffer swap and redraw as the slide in onEvent, but always upward (mode 2),
            // with param as duration and without the delayed full redraw.
            case 78:
                if (frontIsFirst) {
                    frontImage = frameImages[1];
                    backImage = frameImages[0];
                    frontIsFirst = false;
                } else {
                    frontImage = frameImages[0];
                    backImage = frameImages[1];
                    frontIsFirst = true;
                }
                canvasGraphics = frontImage.getGraphics();
                updateRowPalette();
                drawLayers(canvasGraphics);
                drawSpawnIcons(canvasGraphics, GameEngine.currentLevel);
                drawWaveBanner(canvasGraphics);
                elapsedTime = 0;
                slideOffset = 0;
                totalDuration = param;
                markerHidden = false;
                slideMode = 2;
                return;
            case 80:
                setShake(param, index);
                return;
            case 81:
                resetStage();
                return;
            case 82:
                return;
            // Cases 83 to 85 show a score of index / 4, negated for 85, growing over param units;
            // 83 and 85 draw it above the actors, 84 below. Example: index 1000 shows 250.
            case 83:
                startFade(index / 4, param);
                overlayOnTop = true;
                return;
            case 84:
                startFade(index / 4, param);
                overlayOnTop = false;
                break;
            case 85:
                startFade(-index / 4, param);
                overlayOnTop = true;
                return;
            case 86:
                redrawPending = true;
                return;
            // The amount has every channel at 255, so addColor saturates the brightening target;
            // when slot 6 is already within a distance of 96 of it, brightening would barely show,
            // so the slot pulses darker instead.
            case 87:
                if (colorDistance(palettes[palette][6], 16777215) < 96) {
                    startTint(6, 1, false, param, 16777215);
                    return;
                }
                startTint(6, 1, true, param, 16777215);
                return;
            default:
                break;
        }
    }

    /**
     * Copies the marker flags from GameEngine and, when a flag is set, converts its tile slot to a
     * pixel position; positions keep their old values while a flag is off.
     */
    private static final void updateMarkers() {
        showMarkerA = GameEngine.markerAFlag;
        if (showMarkerA) {
            int tileWord = GameEngine.tileWords[GameEngine.markerAIndex];
            markerX = GameEngine.toPixelX(GameEngine.tileX(tileWord));
            markerY = GameEngine.toPixelY(GameEngine.tileY(tileWord));
        }
        showMarkerB = GameEngine.markerBFlag;
        if (showMarkerB) {
            int tileWord = GameEngine.tileWords[GameEngine.markerBIndex];
            markerBX = GameEngine.toPixelX(GameEngine.tileX(tileWord));
            markerBY = GameEngine.toPixelY(GameEngine.tileY(tileWord));
        }
    }

    /**
     * duration is both the countdown and the divisor that makes the shake fall linearly to 0;
     * update divides only while shakeTimer is positive, so a zero duration is never divided by.
     */
    private static final void setShake(int duration, int strength) {
        shakeTimer = duration;
        shakeDuration = duration;
        shakeStrength = strength;
    }

    private static final void setTimer(int index, int value, boolean flag) {
        timerValues[index] = value;
        timerFlags[index] = flag;
    }

    /**
     * Counts the shield timer down with no floor; drawPlayer treats any value at or below 0 as
     * off.
     */
    private static final void decrementTimer(int delta) {
        for (int i = 0; i < TIMERS; ++i) {
            timerValues[0] -= delta;
        }
    }

    /**
     * Sets the shield timer to -1 so it reads as off at once.
     */
    public static final void resetTimers() {
        for (int i = 0; i < TIMERS; ++i) {
            timerValues[0] = -1;
        }
    }

    /**
     * index is the pulse slot, 0 or 1; duration is stored twice so updatePulses can scale the
     * amplitude by the time left.
     */
    private static final void setPulseSlot(int duration, int amplitude, int index) {
        pulseTimers[index] = duration;
        pulseStarts[index] = duration;
        pulseRates[index] = amplitude;
    }

    /**
     * Each pulse value is time left * amplitude / duration, falling linearly to 0: duration 200
     * and amplitude 3 give 1 after 100 units (100 * 3 / 200). The update that takes the timer to 0
     * or below keeps the previous value; it becomes 0 on the following update.
     */
    private static final void updatePulses(int delta) {
        for (int i = 0; i < PULSES; ++i) {
            if (pulseTimers[i] > 0) {
                pulseTimers[i] -= delta;
                if (pulseTimers[i] > 0) {
                    pulseValues[i] = pulseTimers[i] * pulseRates[i] / pulseStarts[i];
                }
            } else {
                pulseValues[i] = 0;
            }
        }
    }

    // Fills a rectangle with the background colours of the rows it covers
    private static final void drawRowRect(int x, int y, int w, int h) {
        // Finds the row containing y; colorB is the next palette slot, which for row 5 is slot 6.
        // Example: y 40 and h 15 with row 0 ending at 50 give 10 pixels in row 0's colour and 5 in
        // row 1's.
        int rowEnd = 0;
        int colorA = 0;
        int colorB = 0;
        for (int i = 0; i < 6; ++i) {
            if (y >= rowTops[i] && y < rowTops[i + 1]) {
                rowEnd = rowTops[i + 1];
                colorA = palettes[palette][i];
                colorB = palettes[palette][i + 1];
                break;
            }
        }
        if (y + h < rowEnd) {
            canvasGraphics.setColor(colorA);
            canvasGraphics.fillRect(x, y, w, h);
            return;
        }
        // Reached only when no row matched, leaving rowEnd at 0, and y is not negative; it fills
        // with colour 0.
        if (y >= rowEnd) {
            canvasGraphics.setColor(colorB);
            canvasGraphics.fillRect(x, y, w, h);
            return;
        }
        final int split = rowEnd - y;
        canvasGraphics.setColor(colorA);
        canvasGraphics.fillRect(x, y, w, split);
        canvasGraphics.setColor(colorB);
        canvasGraphics.fillRect(x, rowEnd, w, h - split);
    }

    /**
     * While a slot's tint runs, its blended colour replaces the palette colour; slot 6 works the
     * same way for text.
     */
    private static final int getPaletteColor(int index) {
        if (tintActive[index]) {
            return tintColors[index];
        }
        return palettes[palette][index];
    }

    /**
     * Repaints a whole row band on the off-screen canvas, covering any tiles in it.
     */
    private static final void fillRow(int index) {
        canvasGraphics.setColor(getPaletteColor(index));
        canvasGraphics.fillRect(0, rowTops[index], screenWidth, rowTops[index + 1] - rowTops[index]);
    }

    /**
     * Loads one group of sprites per stage number. Stages 0, 1 and 2 must all have run before
     * update or draw; stage 3 computes the row layout and resets the palette, and needs the digit
     * sprite loaded by initialize.
     */
    public static void loadStageSprites(int stage) {
        switch (stage) {
            case 0:
                effectSpriteA = new Sprite(Sprite.load(new int[]{131213}), true);
                effectSpriteC = new Sprite(Sprite.load(new int[]{131209}), true);
                effectSpriteB = new Sprite(Sprite.load(new int[]{131239}), true);
                bulletSpriteC = new Sprite(Sprite.load(new int[]{196638}), true);
                bulletSpriteB = new Sprite(Sprite.load(new int[]{196642}), true);
                bulletSpriteA = new Sprite(Sprite.load(new int[]{196647}), true);
                towerSpriteA = new Sprite(Sprite.load(new int[]{262145}), true);
                towerSpriteB = new Sprite(Sprite.load(new int[]{262154}), true);
                towerSpriteC = new Sprite(Sprite.load(new int[]{262146}), true);
                // hudSprites shares indices with spriteIds; the drawing code refers to its slots
                // by number, for example 9 to 11 for the magnet levels.
                hudSprites = new Sprite[spriteIds.length];
                for (int i = 0; i < spriteIds.length; ++i) {
                    if (spriteIds[i] != -1) {
                        hudSprites[i] = new Sprite(Sprite.load(new int[]{spriteIds[i]}), true);
                    }
                }
                waveSprite = new Sprite(Sprite.load(new int[]{393232}), true);
                bannerSprite = new Sprite(Sprite.load(new int[]{393231}), true);
                return;
            case 1:
                iconSprites = new Sprite[iconIds.length];
                for (int i = 0; i < iconIds.length; ++i) {
                    iconSprites[i] = new Sprite(Sprite.load(new int[]{iconIds[i]}), true);
                }
                iconSpritesA = new Sprite[iconIdsA.length];
                for (int i = 0; i < iconIdsA.length; ++i) {
                    iconSpritesA[i] = new Sprite(Sprite.load(new int[]{iconIdsA[i]}), true);
                }
                // iconSpritesB draws type-5 tiles in drawIconRowAlt, iconSpritesC type-2 tiles.
                iconSpritesB = new Sprite[iconIdsB.length];
                for (int i = 0; i < iconIdsB.length; ++i) {
                    iconSpritesB[i] = new Sprite(Sprite.load(new int[]{iconIdsB[i]}), true);
                }
                iconSpritesC = new Sprite[iconIdsC.length];
                for (int i = 0; i < iconIdsC.length; ++i) {
                    iconSpritesC[i] = new Sprite(Sprite.load(new int[]{iconIdsC[i]}), true);
                }
                powerSprites = new Sprite[iconIdsD.length];
                for (int i = 0; i < iconIdsD.length; ++i) {
                    powerSprites[i] = new Sprite(Sprite.load(new int[]{iconIdsD[i]}), true);
                }
                unitSprites = new Sprite[iconIdsE.length];
                for (int i = 0; i < iconIdsE.length; ++i) {
                    unitSprites[i] = new Sprite(Sprite.load(new int[]{iconIdsE[i]}), true);
                }
                break;
            case 2:
                shieldSprite = new Sprite(Sprite.load(new int[]{131193}), true);
                playerBodySprite = new Sprite(Sprite.load(new int[]{131335}), true);
                // playerSprite is shown on its own until its animation finishes; drawPlayer and
                // update test isFinished on it.
                playerSprite = new Sprite(Sprite.load(new int[]{196634}), false);
                scrollSprite = new Sprite(Sprite.load(new int[]{262242}), true);
                stageSpritesA = new Sprite[idsA.length];
                for (int i = 0; i < idsA.length; ++i) {
                    if (idsA[i] != -1) {
                        stageSpritesA[i] = new Sprite(Sprite.load(new int[]{idsA[i]}), true);
                    }
                }
                stageSpritesB = new Sprite[idsB.length];
                for (int i = 0; i < idsB.length; ++i) {
                    if (idsB[i] != -1) {
                        stageSpritesB[i] = new Sprite(Sprite.load(new int[]{idsB[i]}), false);
                    }
                }
                lockSprite = new Sprite(Sprite.load(new int[]{327682}), false);
                // Lane units start on the middle set, index 1, matching stageIndex's initial
                // value.
                currentStageSprite = stageSpritesA[1];
                stageSpritesC = new Sprite[idsC.length];
                for (int i = 0; i < idsC.length; ++i) {
                    stageSpritesC[i] = new Sprite(Sprite.load(new int[]{idsC[i]}), true);
                }
                currentStageOverlay = stageSpritesC[1];
                dotSprite = new Sprite(Sprite.load(new int[]{196628}), true);
                markerSpriteA = new Sprite(Sprite.load(new int[]{131317}), true);
                markerSpriteB = new Sprite(Sprite.load(new int[]{262241}), false);
                markerSpriteC = new Sprite(Sprite.load(new int[]{131337}), true);
                markerSpriteD = new Sprite(Sprite.load(new int[]{262243}), false);
                beamSpriteA = new Sprite(Sprite.load(new int[]{262200}), true);
                beamSpriteB = new Sprite(Sprite.load(new int[]{262204}), true);
                new Sprite(Sprite.load(new int[]{262208}), true);
                beamSpriteC = new Sprite(Sprite.load(new int[]{327683}), true);
                shadowSprite = new Sprite(Sprite.load(new int[]{262160}), true);
                coinSprite = new Sprite(Sprite.load(new int[]{327685}), false);
                coinSpriteA = new Sprite(Sprite.load(new int[]{327693}), false);
                coinSpriteB = new Sprite(Sprite.load(new int[]{327696}), false);
                scoreLabelSprite = new Sprite(Sprite.load(new int[]{196646}), true);
                titleSprite = new Sprite(Sprite.load(new int[]{131355}), true);
                subtitleSprite = new Sprite(Sprite.load(new int[]{131356}), true);
                fadeSprite = new Sprite(Sprite.load(new int[]{327715}), false);
                return;
            case 3:
                // The row layout must exist before any drawing, since drawRowRect, fillRow and
                // drawLayers index rowTops.
                computeRowLayout();
                palette = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Enemies are skipped entirely while enemiesVisible is false; the player and both lane units
     * are always passed on, and each draw method paints only when field 1 of its row is non-zero.
     */
    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < GameEngine.enemyCount; ++i) {
            if (enemiesVisible) {
                drawEnemy(graphics, GameEngine.enemyRows[i]);
            }
        }
        for (int i = 0; i < 1; ++i) {
            drawPlayer(graphics, GameEngine.playerRows[0]);
        }
        for (int i = 0; i < 2; ++i) {
            drawLaneUnit(graphics, GameEngine.laneRows[i], i);
        }
    }

    /**
     * Records the player's last drawn screen position at trailHead; drawPlayer calls this during
     * phase 1 and updateTrail reads it back.
     */
    private static void setTrailPoint(int x, int y) {
        int p = trailHead << 1;
        trailPositions[p] = x;
        trailPositions[p + 1] = y;
    }

    /**
     * Fills all 50 ring slots with the player's current position, so no stale positions are
     * sampled after a reset.
     */
    private static void initTrail() {
        for (int i = 0; i < TRAIL; ++i) {
            int x = GameEngine.toScreenX(GameEngine.playerRows[0][4]);
            int y = GameEngine.toScreenY(GameEngine.playerRows[0][5]);
            int p = i << 1;
            trailPositions[p] = x;
            trailPositions[p + 1] = y;
        }
    }

    /**
     * A negative life hides every dot until updateTrail writes new ones.
     */
    private static void clearTrailTimers() {
        for (int i = 0; i < TAIL; ++i) {
            trailData[(i << 2) + 2] = -100;
        }
    }

    /**
     * Drops one trail dot per 30 units of accumulated delta, at the position recorded at
     * trailHead, into a ten-slot ring, so a long delta adds several dots at once. Each dot lives
     * 100 to 199 units; frenzy mode jitters its position and laser mode also sheds a slow
     * particle. trailHead advances once per call whatever the delta, and every dot's life falls by
     * delta.
     */
    private static void updateTrail(int delta) {
        trailAccum += delta;
        // Strictly greater, so exactly 30 waits for the next call; the remainder carries over.
        while (trailAccum > 30) {
            int p = trailHead << 1;
            int x = trailPositions[p];
            int y = trailPositions[p + 1];
            int t = trailTail << 2;
            if (frenzyMode) {
                trailData[t] = x + GameEngine.nextRandom() % 3;
                trailData[t + 1] = y + GameEngine.nextRandom() % 3;
            } else {
                trailData[t] = x;
                trailData[t + 1] = y;
            }
            if (laserMode) {
                int dir = GameEngine.nextRandom();
                spawnParticle(x + GameEngine.nextRandom() % 11, y + GameEngine.nextRandom() % 11,
                        GameEngine.sin(dir) >> 14, GameEngine.cos(dir) >> 14, 300 + GameEngine.nextRandom() % 30, 1, -1);
            }
            trailData[t + 2] = 100 + Math.abs(GameEngine.nextRandom() % 100);
            trailData[t + 3] = trailData[t + 2];
            ++trailTail;
            trailTail %= TAIL;
            trailAccum -= 30;
        }
        ++trailHead;
        trailHead %= TRAIL;
        for (int i = 0; i < TAIL; ++i) {
            trailData[(i << 2) + 2] -= delta;
        }
    }

    /**
     * Each dot's frame runs from 0 at full life to the last frame as life reaches 0. Example: 5
     * frames with life 50 of 100 gives 4 - 4 * 50 / 100 = 2. In frenzy mode the frame is not set
     * and the position gets fresh jitter every draw.
     */
    private static void drawTrail(Graphics graphics) {
        short frameCount;
        if (frenzyMode) {
            frameCount = hudSprites[3].getFrameData()[4];
        } else if (laserMode) {
            frameCount = hudSprites[5].getFrameData()[4];
        } else {
            frameCount = dotSprite.getFrameData()[4];
        }
        for (int i = 0; i < TAIL; ++i) {
            int t = i << 2;
            if (trailData[t + 2] > 0) {
                int frame = frameCount - 1 - (frameCount - 1) * trailData[t + 2] / trailData[t + 3];
                if (frenzyMode) {
                    hudSprites[3].paint(graphics, trailData[t] + GameEngine.nextRandom() % 3,
                            trailData[t + 1] + GameEngine.nextRandom() % 3);
                } else if (laserMode) {
                    hudSprites[5].setFrame(frame);
                    hudSprites[5].paint(graphics, trailData[t], trailData[t + 1]);
                } else {
                    dotSprite.setFrame(frame);
                    dotSprite.paint(graphics, trailData[t], trailData[t + 1]);
                }
            }
        }
    }

    /**
     * Paints the player at its screen position, shifted by the two pulses in opposite directions.
     * Until playerSprite's animation finishes only that sprite shows; afterwards the frenzy, laser
     * or normal style is drawn, the normal one adding magnet and shield overlays. In phase 1 the
     * final position is recorded for the trail.
     */
    private static final void drawPlayer(Graphics graphics, int[] playerRow) {
        if (playerRow[1] != 0) {
            int x = GameEngine.toScreenX(playerRow[4]);
            int y = GameEngine.toScreenY(playerRow[5]) + pulseValues[0] - pulseValues[1];
            if (playerSprite.isFinished()) {
                if (frenzyMode) {
                    hudSprites[2].paint(graphics, x + GameEngine.nextRandom() % 2, y + GameEngine.nextRandom() % 2);
                } else if (laserMode) {
                    playerBodySprite.paint(graphics, x, y);
                    hudSprites[7].paint(graphics, x, y);
                } else {
                    playerBodySprite.paint(graphics, x, y);
                    // Shield frame 0 is off; frames 1 and 2 depend on the flag passed to setTimer.
                    if (timerValues[0] > 0) {
                        if (timerFlags[0]) {
                            shieldSprite.setFrame(2);
                        } else {
                            shieldSprite.setFrame(1);
                        }
                    } else {
                        shieldSprite.setFrame(0);
                    }
                    if (magnetMode) {
                        // Magnet level 1, 2 or 3 picks hudSprites 9, 10 or 11; any other level
                        // falls back to 9.
                        int index = 9;
                        if (magnetLevel == 2) {
                            index = 10;
                        }
                        if (magnetLevel == 3) {
                            index = 11;
                        }
                        hudSprites[index].paint(graphics, x, y);
                    }
                    shieldSprite.paint(graphics, x, y);
                }
                if (phase == 1) {
                    setTrailPoint(x, y);
                    return;
                }
            } else {
                playerSprite.paint(graphics, x, y);
            }
        }
    }

    private static final void drawLaneUnit(Graphics graphics, int[] unitRow, int lane) {
        // Lane units vanish once the ending set from event 33 has played to its end.
        boolean hidden = currentStageSprite == stageSpritesB[stageIndex] && currentStageSprite.isFinished();
        if (!hidden && unitRow[1] != 0) {
            // Lane 0 moves with pulse 0 and lane 1 against pulse 1, matching the signs of the
            // player's offset.
            int offset = pulseValues[lane] * (lane == 0 ? 1 : -1);
            int x = GameEngine.toScreenX(unitRow[4]);
            int y = GameEngine.toScreenY(unitRow[5]) + offset;
            currentStageOverlay.paint(graphics, x, y);
            currentStageSprite.paint(graphics, x, y);
        }
    }

    /**
     * Draws a shadow, then a base sprite chosen by the enemy kind in field 2, then hudIcons at
     * that kind, so the kind must index a loaded icon.
     */
    private static final void drawEnemy(Graphics graphics, int[] enemyRow) {
        if (enemyRow[1] != 0) {
            int x = GameEngine.toScreenX(enemyRow[4]);
            int y = GameEngine.toScreenY(enemyRow[5]);
            int kind = enemyRow[2];
            shadowSprite.paint(graphics, x, y);
            switch (kind) {
                case 0:
                case 1:
                case 14:
                case 21:
                    effectSpriteA.paint(graphics, x, y);
                    break;
                case 18:
                case 20:
                    effectSpriteB.paint(graphics, x, y);
                    break;
                default:
                    effectSpriteC.paint(graphics, x, y);
                    break;
            }
            hudIcons[kind].paint(graphics, x, y);
        }
    }

    /**
     * Repaints a type-4 tile in its state: state 1 shows frame 0 and any other non-negative state
     * frame 1, while a negative state draws nothing. Size 3 uses slot 0 and size 1 slot 2, the
     * reverse of size order.
     */
    private static final void drawIconRow(Graphics graphics, int tileWord) {
        int state;
        if (GameEngine.isTileActive(tileWord) && (state = GameEngine.tileState(tileWord)) > -1) {
            int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
            int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
            int frame = 0;
            if (state != 1) {
                frame = 1;
            }
            switch (GameEngine.tileSize(tileWord)) {
                case 1:
                    iconSpritesA[2].setFrame(frame);
                    iconSpritesA[2].paint(graphics, x, y);
                    break;
                case 2:
                    iconSpritesA[1].setFrame(frame);
                    iconSpritesA[1].paint(graphics, x, y);
                    return;
                case 3:
                    iconSpritesA[0].setFrame(frame);
                    iconSpritesA[0].paint(graphics, x, y);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Type-5 tiles have four looks: states 2, 1 and 0 give frames 1, 2 and 3, and any other
     * non-negative state frame 0.
     */
    private static final void drawIconRowAlt(Graphics graphics, int tileWord) {
        int state;
        if (GameEngine.isTileActive(tileWord) && (state = GameEngine.tileState(tileWord)) > -1) {
            int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
            int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
            int frame = 0;
            if (state == 2) {
                frame = 1;
            }
            if (state == 1) {
                frame = 2;
            }
            if (state == 0) {
                frame = 3;
            }
            switch (GameEngine.tileSize(tileWord)) {
                case 1:
                    iconSpritesB[2].setFrame(frame);
                    iconSpritesB[2].paint(graphics, x, y);
                    break;
                case 2:
                    iconSpritesB[1].setFrame(frame);
                    iconSpritesB[1].paint(graphics, x, y);
                    return;
                case 3:
                    iconSpritesB[0].setFrame(frame);
                    iconSpritesB[0].paint(graphics, x, y);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Repaints one tile into graphics by type; marker types 1 and 6 refresh the marker positions
     * and draw the markers instead.
     */
    private static final void drawTile(Graphics graphics, int tileWord) {
        if (GameEngine.isTileActive(tileWord)) {
            int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
            int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
            int type = GameEngine.tileType(tileWord);
            if (type == 1 || type == 6) {
                updateMarkers();
                drawMarkers(graphics);
                return;
            }
            if (type == 3) {
                // The tile's frame modulo 3 picks one of the palette's three bases; base, base + 1
                // and base + 2 are the large, medium and small icons. Example: palette 3 with
                // frame 4 gives base 30, so sizes 3, 2 and 1 draw iconSprites 30, 31 and 32.
                int lane = laneSprites[palette][GameEngine.tileFrame(tileWord) % 3];
                Sprite large = iconSprites[lane];
                Sprite medium = iconSprites[lane + 1];
                Sprite small = iconSprites[lane + 2];
                switch (GameEngine.tileSize(tileWord)) {
                    case 1:
                        small.paint(graphics, x, y);
                        break;
                    case 2:
                        medium.paint(graphics, x, y);
                        return;
                    case 3:
                        large.paint(graphics, x, y);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (type == 4) {
                drawIconRow(graphics, tileWord);
                return;
            }
            if (type == 5) {
                drawIconRowAlt(graphics, tileWord);
                return;
            }
            if (type == 2) {
                switch (GameEngine.tileSize(tileWord)) {
                    case 1:
                        iconSpritesC[2].paint(graphics, x, y);
                        break;
                    case 2:
                        iconSpritesC[1].paint(graphics, x, y);
                        return;
                    case 3:
                        iconSpritesC[0].paint(graphics, x, y);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws a 1-pixel border in palette slot 2 around a w by h box filled with slot 1, then the
     * icon for label offset by hudIcons[6]'s anchor, so every box places its icon where icon 6
     * would sit.
     */
    private static void drawBox(int x, int y, int w, int h, int label, Graphics graphics) {
        graphics.setColor(palettes[palette][2]);
        graphics.fillRect(x - 1, y - 1, w + 2, 1);
        graphics.fillRect(x - 1, y, 1, h);
        graphics.fillRect(x + w, y, 1, h);
        graphics.fillRect(x - 1, y + h, w + 2, 1);
        graphics.setColor(palettes[palette][1]);
        graphics.fillRect(x, y, w, h);
        int anchorX = hudIcons[6].getAnchorX();
        int anchorY = hudIcons[6].getAnchorY();
        hudIcons[label].paint(graphics, x + anchorX, y + anchorY);
    }

    /**
     * Lays out one box per shown hotbar slot from the bottom-left corner, 1.5 icon widths apart
     * with a margin of 1/32 of the screen width; 16-pixel icons step 24 pixels. A slot shows when
     * its bit is set in the lane row's field 2 and clear in GameEngine.hiddenMask, and hidden
     * slots take no space. y includes drawOffsetY, so the bar follows shake and slide.
     */
    private static void drawHotbar(Graphics graphics) {
        int iconWidth = hudIcons[6].getWidth();
        int iconHeight = hudIcons[6].getHeight();
        int step = iconWidth * 3 / 2;
        int margin = screenWidth >> 5;
        int x = margin + GameEngine.leftEdge;
        int y = screenHeight - iconHeight - margin + drawOffsetY;
        int owned = GameEngine.laneRows[0][2];
        for (int i = 0; i < hotbarSlots.length; ++i) {
            int label = hotbarSlots[i];
            if ((owned >> label & 1) == 1 && (GameEngine.hiddenMask & 1 << label) == 0) {
                drawBox(x, y, iconWidth, iconHeight, label, graphics);
                x += step;
            }
        }
    }

    /**
     * Paints the level's tiles, with levelData fields 7 and 1 giving the first slot and count;
     * GameEngine.mode 1 and 2 use their own power and unit sprites. In phase 2 tiles appear
     * gradually between 500 and 1300 units under tower sprites whose frame steps 2, 1, 0 near the
     * end. Example: 40 tiles at phaseTime 900 reveal 40 * 400 / 800 = 20.
     */
    private static void drawSpawnIcons(Graphics graphics, int level) {
        int unitCount = GameEngine.levelData[level][1];
        // Also refreshes marker positions for drawMarkers.
        updateMarkers();
        if (phase == 2) {
            if (phaseTime < 500) {
                return;
            }
            unitCount = unitCount * (phaseTime - 500) / 800;
            int frame;
            if (phaseTime < 1200) {
                frame = 2;
            } else if (phaseTime < 1250) {
                frame = 1;
            } else {
                frame = 0;
            }
            towerSpriteC.setFrame(frame);
            towerSpriteB.setFrame(frame);
            towerSpriteA.setFrame(frame);
        }
        int first = GameEngine.levelData[level][7];
        for (int c = first; c < first + unitCount; ++c) {
            int tileWord = GameEngine.tileWords[c];
            if (GameEngine.isTileActive(tileWord)) {
                int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
                int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
                int type = GameEngine.tileType(tileWord);
                if (GameEngine.mode == 1) {
                    switch (type) {
                        case 7:
                            powerSprites[3].paint(graphics, x, y);
                            break;
                        case 8:
                            powerSprites[4].paint(graphics, x, y);
                            break;
                        case 9:
                            powerSprites[1].paint(graphics, x, y);
                            break;
                        case 10:
                            powerSprites[2].paint(graphics, x, y);
                            break;
                        default:
                            powerSprites[0].paint(graphics, x, y);
                            break;
                    }
                } else if (GameEngine.mode == 2) {
                    int state = GameEngine.tileState(tileWord);
                    // animTick's low bit alternates between two sprite variants; state sets the
                    // frame counting down from 1 or from 3.
                    int alternate = GameEngine.animTick & 1;
                    switch (type) {
                        case 12:
                            unitSprites[alternate].paint(graphics, x, y);
                            break;
                        case 13:
                            unitSprites[2 + alternate].setFrame(1 - state);
                            unitSprites[2 + alternate].paint(graphics, x, y);
                            break;
                        case 14:
                            unitSprites[4 + alternate].setFrame(3 - state);
                            unitSprites[4 + alternate].paint(graphics, x, y);
                            break;
                        default:
                            break;
                    }
                } else if (type != 3 && (!GameEngine.linkedLevels || GameEngine.currentLevel <= 0
                        || type != 1 && type != 6)) {
                    if (type == 4) {
                        drawIconRow(graphics, tileWord);
                    } else if (type == 5) {
                        drawIconRowAlt(graphics, tileWord);
                    } else if (type == 2) {
                        switch (GameEngine.tileSize(tileWord)) {
                            case 1:
                                iconSpritesC[2].paint(graphics, x, y);
                                break;
                            case 2:
                                iconSpritesC[1].paint(graphics, x, y);
                                break;
                            case 3:
                                iconSpritesC[0].paint(graphics, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    int lane = laneSprites[palette][GameEngine.tileFrame(tileWord) % 3];
                    switch (GameEngine.tileSize(tileWord)) {
                        case 1:
                            iconSprites[lane + 2].paint(graphics, x, y);
                            break;
                        case 2:
                            iconSprites[lane + 1].paint(graphics, x, y);
                            break;
                        case 3:
                            iconSprites[lane].paint(graphics, x, y);
                            break;
                        default:
                            break;
                    }
                }
                if (phase == 2) {
                    switch (GameEngine.tileSize(tileWord)) {
                        case 1:
                            towerSpriteA.paint(graphics, x, y);
                            break;
                        case 2:
                            towerSpriteB.paint(graphics, x, y);
                            break;
                        case 3:
                            // Size-3 marker tiles get no tower overlay.
                            if (type != 1 && type != 6) {
                                towerSpriteC.paint(graphics, x, y);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Draws the current frame of a vector sprite scaled by scale/256
    private static void drawSpriteFrame(Sprite sprite, Graphics graphics, int x, int y, int scale) {
        // frame[0] and frame[1] are the anchor, scaled and subtracted so it lands on x, y. After
        // skipping frame[dataOffset] * 5 values and one more, a count gives the number of shape
        // records; each is a kind, two unread values and four coordinates, with two more for
        // triangles. Kinds 1 to 5 fill a rectangle, outline one, draw a line, fill a pattern or
        // fill a triangle, and rectangles read the last two values as width and height. The colour
        // comes from graphics, so callers set it first.
        short[] frame = sprite.frames[sprite.frameIndex];
        // A null frame draws nothing.
        if (frame == null) {
            return;
        }
        int left = x - (frame[0] * scale >> 8);
        int top = y - (frame[1] * scale >> 8);
        int originX = left + sprite.offsetX;
        int originY = top + sprite.offsetY;
        int offset = sprite.dataOffset + frame[sprite.dataOffset] * 5;
        offset++;
        int count = frame[offset];
        while (--count >= 0) {
            offset++;
            short shape = frame[offset];
            offset += 2;
            offset++;
            int x1 = frame[offset] * scale >> 8;
            offset++;
            int y1 = frame[offset] * scale >> 8;
            offset++;
            int x2 = frame[offset] * scale >> 8;
            offset++;
            int y2 = frame[offset] * scale >> 8;
            if (shape == 3) {
                graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
                continue;
            }
            if (shape == 2) {
                graphics.drawRect(originX + x1, originY + y1, x2, y2);
                continue;
            }
            if (shape == 1) {
                graphics.fillRect(originX + x1, originY + y1, x2, y2);
                continue;
            }
            if (shape == 4) {
                Sprite.fillPattern(graphics, originX + x1, originY + y1, x2, y2, 1);
                continue;
            }
            if (shape == 5) {
                offset++;
                int x3 = frame[offset] * scale >> 8;
                offset++;
                Sprite.fillTriangle(graphics, originX + x1, originY + y1, originX + x2, originY + y2, originX + x3,
                        originY + (frame[offset] * scale >> 8), 1);
            }
        }
    }

    /**
     * Repaints the six row bands on graphics from the current colours, tints included. In phase 2
     * rows 3 and 4 stay in the background colour and the others fade in from it with an ease-in
     * weight of intensity squared over 256: at phaseTime 650 an intensity of 127 gives weight 63.
     */
    private static void drawLayers(Graphics graphics) {
        int background = getPaletteColor(0);
        graphics.setColor(background);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (phase == 2) {
            int intensity = 255 * phaseTime / 1300;
            int mix = intensity * intensity >> 8;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 6; ++i) {
                if (i != 3 && i != 4) {
                    graphics.setColor(blendColor(background, getPaletteColor(i), mix));
                    graphics.fillRect(0, rowTops[i], screenWidth, rowTops[i + 1] - rowTops[i]);
                }
            }
        } else {
            for (int i = 0; i < 6; ++i) {
                graphics.setColor(getPaletteColor(i));
                graphics.fillRect(0, rowTops[i], screenWidth, rowTops[i + 1] - rowTops[i]);
            }
        }
    }

    /**
     * Draws value right to left: the ones digit is anchored at x and each further digit sits one
     * scaled width plus a pixel further left, so x marks the right-hand digit. scale is in 256ths,
     * and top moves by half the extra height so the number grows about its middle. With centered,
     * x becomes (screenWidth + total width) / 2: three 10-pixel digits on a 240 screen give 32 and
     * 136. Zero draws one 0, a negative value draws no digits, and withSuffix adds frame 10 on the
     * left.
     */
    public static void drawNumber(Graphics graphics, Sprite sprite, int x, int y, int value, int scale,
            boolean withSuffix, boolean centered) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int scaledWidth = width * scale >> 8;
        int top = y - ((height * scale >> 8) - height >> 1);
        short frameCount = sprite.getFrameData()[4];
        if (centered) {
            int digits = 0;
            if (value == 0) {
                digits = 1;
            } else {
                int rest = value;
                while (rest != 0) {
                    rest /= 10;
                    digits++;
                }
            }
            x = screenWidth + (digits * scaledWidth + (digits - 1) * 1) >> 1;
        }
        int drawX = x;
        int drawY = top;
        if (value == 0) {
            sprite.setFrame(0);
            drawSpriteFrame(sprite, graphics, drawX, drawY, scale);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                // Digits with no frame in the sprite are skipped but still take their space.
                if (digit >= 0 && digit < frameCount) {
                    sprite.setFrame(digit);
                    drawSpriteFrame(sprite, graphics, drawX, drawY, scale);
                }
                drawX -= scaledWidth + 1;
            }
        }
        if (withSuffix) {
            sprite.setFrame(10);
            drawSpriteFrame(sprite, graphics, drawX, drawY, scale);
        }
    }

    private static final void startFade(int value, int duration) {
        fadeValue = value;
        fadeDuration = duration;
        fadeElapsed = 0;
        fadeActive = true;
    }

    /**
     * The fade ends on the first update past its duration; drawFade divides by fadeDuration only
     * while the fade is active.
     */
    private static final void advanceFade(int delta) {
        fadeElapsed += delta;
        if (fadeElapsed > fadeDuration) {
            fadeActive = false;
        }
    }

    /**
     * Scale grows from 128 (half size) to 768 (three times size) across the fade.
     */
    private static final void drawFade(Graphics graphics) {
        if (fadeActive) {
            int scale = 128 + 640 * fadeElapsed / fadeDuration;
            drawScore(graphics, fadeValue, scale);
        }
    }

    /**
     * Draws value centred on the screen with digitSprites, with a sign frame (10 for positive, 11
     * for negative) left of the digits; one extra digit width is reserved for it when centring.
     * The colour is fixed, and zero draws nothing.
     */
    private static void drawScore(Graphics graphics, int value, int scale) {
        if (value == 0) {
            return;
        }
        int width = digitSprites.getWidth();
        int height = digitSprites.getHeight();
        int scaledWidth = width * scale >> 8;
        int scaledHeight = height * scale >> 8;
        int digits = 0;
        int rest = value;
        while (rest != 0) {
            rest /= 10;
            digits++;
        }
        digits++;
        int total = digits * scaledWidth + (digits - 1) * 1;
        int signFrame = value > 0 ? 10 : 11;
        int remaining = Math.abs(value);
        int x = screenWidth + total >> 1;
        int y = (screenHeight >> 1) - (scaledHeight - height >> 1);
        graphics.setColor(16777215);
        while (remaining != 0) {
            int digit = remaining % 10;
            remaining /= 10;
            digitSprites.setFrame(digit);
            drawSpriteFrame(digitSprites, graphics, x, y, scale);
            x -= scaledWidth + 1;
        }
        digitSprites.setFrame(signFrame);
        drawSpriteFrame(digitSprites, graphics, x, y, scale);
    }

    /**
     * Runs in gameMode 2, while the arrows are hidden, or on level 0. The scroll sprite moves
     * right 1 pixel per 16 ticks and is drawn twice, one width apart, so the strip stays covered
     * as it wraps at the bottom edge.
     */
    private static final void drawScroll(Graphics graphics) {
        if (DCWall.gameMode == 2 || !arrowsVisible || GameEngine.currentLevel == 0) {
            graphics.setColor(getPaletteColor(0));
            int scroll = frameTicks >> 4;
            int scrollWidth = scrollSprite.getWidth();
            int scrollX = scroll % scrollWidth;
            drawSpriteFrame(scrollSprite, graphics, scrollX, screenHeight + drawOffsetY, 256);
            drawSpriteFrame(scrollSprite, graphics, scrollX - scrollWidth, screenHeight + drawOffsetY, 256);
        }
    }

    /**
     * Paints row 4 and the number or banner in it. In phase 2 rows 3 and 4 slide in from the right
     * over the first 500 units while the number shrinks from scale 2256 to full size: at phaseTime
     * 250, left is half the screen and scale is 1256, nearly five times size. In mode 0 the number
     * depends on DCWall.gameMode (a quarter of challengeClock, or a level base plus currentLevel
     * plus 1, or DCWall.levelsPlayed plus 1); modes 1 and 2 show the wave sprite and mode 3 the
     * banner.
     */
    private static final void drawWaveBanner(Graphics graphics) {
        int scale = 256;
        int digitWidth = digitSprites.getWidth();
        int gap = digitWidth >> 3;
        int y = rowTops[4] + 5;
        if (phase == 2) {
            scale = 256 + Math.max(2000 - 2000 * phaseTime / 500, 0);
            int left = Math.max(0, screenWidth - screenWidth * phaseTime / 500);
            int top3 = rowTops[3];
            int top4 = rowTops[4];
            int top5 = rowTops[5];
            graphics.setColor(palettes[palette][3]);
            graphics.fillRect(left, top3, screenWidth - left, top4 - top3);
            graphics.setColor(palettes[palette][4]);
            graphics.fillRect(left, top4, screenWidth - left, top5 - top4);
        } else {
            fillRow(4);
        }
        int color = palettes[palette][6];
        if (GameEngine.mode == 0) {
            int spare = screenWidth - (5 * digitWidth + 4 * gap);
            int x = screenWidth - (spare >> 1);
            if (DCWall.gameMode == 3) {
                if (tintActive[6]) {
                    color = tintColors[6];
                }
                graphics.setColor(color);
                drawNumber(graphics, digitSprites, x, y, GameEngine.challengeClock / 4, scale, false, true);
                return;
            }
            if (DCWall.gameMode == 1) {
                int level = DCWall.roundLevelBase + GameEngine.currentLevel + 1;
                graphics.setColor(color);
                drawNumber(graphics, digitSprites, x, y, level, scale, false, true);
                return;
            }
            if (DCWall.gameMode == 4) {
                graphics.setColor(color);
                drawNumber(graphics, digitSprites, x, y, DCWall.scoreOffset + GameEngine.currentLevel + 1, scale,
                        false, true);
                return;
            }
            graphics.setColor(color);
            drawNumber(graphics, digitSprites, x, y, DCWall.levelsPlayed + 1, scale, false, true);
            return;
        }
        if (GameEngine.mode != 1 && GameEngine.mode != 2) {
            if (GameEngine.mode == 3) {
                graphics.setColor(color);
                drawSpriteFrame(bannerSprite, graphics, screenWidth / 2, y, 256);
            }
            return;
        }
        graphics.setColor(color);
        drawSpriteFrame(waveSprite, graphics, screenWidth / 2, y, 256);
    }

    /**
     * Draws the score label at the top left, the score after it and the target at the top right,
     * in slot 6 or its tint. Since drawNumber places the last digit at x, the score's x is the
     * label's right side plus 2 plus one label width per digit; the do-while counts 0 as one
     * digit.
     */
    private static void drawCounter(Graphics graphics) {
        int marginX = screenWidth / 20;
        int y = screenHeight / 20 + drawOffsetY;
        graphics.setColor(getPaletteColor(6));
        drawSpriteFrame(scoreLabelSprite, graphics, GameEngine.leftEdge + marginX, y, 256);
        int digits = 0;
        int rest = GameEngine.hudScore;
        do {
            rest /= 10;
            digits++;
        } while (rest > 0);
        drawNumber(graphics, labelSprite,
                GameEngine.leftEdge + marginX + scoreLabelSprite.getWidth() + 2 + digits * labelSprite.getWidth(), y,
                GameEngine.hudScore, 256, false, false);
        drawNumber(graphics, labelSprite, GameEngine.rightEdge - marginX, y, GameEngine.hudTarget, 256, false, false);
    }

    /**
     * Ignored while the slot is already tinting, so a running tint finishes unless clearTints runs
     * first. Slots are rows 0 to 5 plus slot 6 for text; brighten chooses a saturating add or
     * subtract of amount to form the target colour.
     */
    private static final void startTint(int row, int mode, boolean brighten, int duration, int amount) {
        if (!tintActive[row]) {
            tintActive[row] = true;
            tintBrighten[row] = brighten;
            tintElapsed[row] = 0;
            tintDuration[row] = duration;
            tintMode[row] = mode;
            tintTarget[row] = amount;
        }
    }

    /**
     * Tints only rows 3 and 5.
     */
    private static final void startRowTints(int mode, boolean brighten, int duration, int amount) {
        startTint(3, mode, brighten, duration, amount);
        startTint(5, mode, brighten, duration, amount);
    }

    /**
     * Stops all seven tints at once; a row already repainted on the canvas keeps that colour until
     * something repaints it.
     */
    private static final void clearTints() {
        for (int i = 0; i < 7; ++i) {
            tintActive[i] = false;
        }
    }

    // Mode 1 pulses once, mode 2 flickers, mode 3 pulses until a slide starts
    private static final void updateTints(int delta) {
        // The tinted colour blends from the palette colour toward its target by mix. Modes 1 and 3
        // take mix from GameEngine.sin of 127 * elapsed / duration shifted right 8, clamped to 0
        // to 255, and mode 3 wraps elapsed so it repeats. Mode 2 turns the same curve, scaled by
        // 4/3 and capped, into the chance that this update shows the full target.
        for (int i = 0; i < 7; ++i) {
            if (tintActive[i]) {
                tintElapsed[i] += delta;
                if (tintMode[i] == 3) {
                    if (slideMode != 0) {
                        tintMode[i] = 1;
                    } else {
                        tintElapsed[i] %= tintDuration[i];
                    }
                } else if (tintElapsed[i] >= tintDuration[i]) {
                    tintActive[i] = false;
                    if (i == 5) {
                        drawWaveBanner(canvasGraphics);
                    }
                }
                int elapsed = tintElapsed[i];
                int duration = tintDuration[i];
                int base = palettes[palette][i];
                int target = tintBrighten[i] ? addColor(base, tintTarget[i]) : subtractColor(base, tintTarget[i]);
                int mix = 0;
                if (tintMode[i] == 1 || tintMode[i] == 3) {
                    if ((mix = GameEngine.sin(127 * elapsed / duration) >> 8) < 0) {
                        mix = 0;
                    }
                    if (mix > 255) {
                        mix = 255;
                    }
                }
                if (tintMode[i] == 2) {
                    int limit = (GameEngine.sin(127 * elapsed / duration) >> 8) * 4 / 3;
                    if (limit > 255) {
                        limit = 255;
                    }
                    mix = Math.abs(GameEngine.nextRandom() % 255) < limit ? 255 : 0;
                }
                tintColors[i] = blendColor(base, target, mix);
            }
        }
    }

    /**
     * Fills each tinting row across its whole band on the canvas, over anything already drawn
     * there.
     */
    private static final void drawTints() {
        for (int i = 0; i < 6; ++i) {
            if (tintActive[i]) {
                fillRow(i);
            }
        }
    }

    /**
     * Every 200 units picks a random tile of the current level; when it is an active type-3 tile
     * and phase is 1, a type-14 particle lives 600 units at the middle of its top edge. Size 3
     * uses the same width as size 2.
     */
    private static final void updateGlints(int delta) {
        glintTimer += delta;
        if (glintTimer > 200) {
            glintTimer -= 200;
            int first = GameEngine.levelData[GameEngine.currentLevel][7];
            int count = GameEngine.levelData[GameEngine.currentLevel][1];
            int slot = first + Math.abs(GameEngine.random.nextInt() % count);
            int tileWord = GameEngine.tileWords[slot];
            if (GameEngine.isTileActive(tileWord) && GameEngine.tileType(tileWord) == 3) {
                int width = 0;
                switch (GameEngine.tileSize(tileWord)) {
                    case 1:
                        width = 12;
                        break;
                    case 2:
                        width = 24;
                        break;
                    case 3:
                        width = 24;
                        break;
                    default:
                        break;
                }
                int half = width >> 1;
                int x = GameEngine.toPixelX(GameEngine.tileX(tileWord));
                int y = GameEngine.toPixelY(GameEngine.tileY(tileWord));
                if (phase == 1) {
                    spawnParticle(x + half, y, 0, 0, 600, 14, -1);
                }
            }
        }
    }

    private static final void clearText() {
        textState = 0;
    }

    /**
     * Starts showing labels[labelIndex]; state 1 moves straight to the 2000-unit display state on
     * the next update.
     */
    private static final void startText(int labelIndex) {
        textState = 1;
        textMessage = labels[labelIndex];
        textTimer = 0;
    }

    /**
     * Steps the text state machine: 1 goes straight to 3, states 2 and 4 last 500 units, state 3
     * holds for 2000, and 0 is off. textTimer restarts at each change.
     */
    private static final void updateText(int delta) {
        textTimer += delta;
        switch (textState) {
            case 1:
                textState = 3;
                textTimer = 0;
                return;
            case 2:
                if (textTimer >= 500) {
                    textTimer = 0;
                    textState = 3;
                    return;
                }
                break;
            case 3:
                if (textTimer >= 2000) {
                    textTimer = 0;
                    textState = 0;
                    return;
                }
                break;
            case 4:
                if (textTimer >= 500) {
                    textTimer = 0;
                    textState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * While the warp animation runs, repaints row 4, shifted by drawOffsetY, in its current colour
     * and plays fadeSprite centred on the row's bottom edge.
     */
    private static final void drawWarp(Graphics graphics) {
        if (fading) {
            int top = rowTops[4] + drawOffsetY;
            int bottom = rowTops[5] + drawOffsetY;
            graphics.setColor(getPaletteColor(4));
            graphics.fillRect(0, top, screenWidth, bottom - top);
            fadeSprite.paint(graphics, GameScreen.getScreenWidth() / 2, bottom);
        }
    }

    /**
     * Draws the text band in row 4 clipped to the part showing: states 2 and 4 grow or shrink it
     * over 500 units and state 3 shows it fully. Letters are drawn only in state 3, centred and
     * upper-cased, using frame letter - 65, so only A to Z have frames; a space advances half a
     * letter step and narrows the centring total by the same amount. The clip is reset to the
     * whole screen afterwards.
     */
    private static final void drawText(Graphics graphics) {
        if (textState == 0) {
            return;
        }
        int top = rowTops[4] + drawOffsetY;
        int bottom = rowTops[5] + drawOffsetY;
        int height = bottom - top;
        int visible = 0;
        int alpha = 0;
        switch (textState) {
            case 2:
                visible = textTimer * height / 500;
                alpha = textTimer * 255 / 500;
                break;
            case 3:
                visible = height;
                alpha = 255;
                break;
            case 4:
                visible = height - textTimer * height / 500;
                alpha = 255 - textTimer * 255 / 500;
                break;
            default:
                break;
        }
        graphics.setClip(0, top, screenWidth, visible);
        int background = getPaletteColor(4);
        graphics.setColor(background);
        graphics.fillRect(0, top, screenWidth, top + visible);
        if (textState == 3) {
            graphics.setColor(blendColor(background, palettes[palette][6], alpha));
            int y = top + 1;
            int length = textMessage.length();
            int letterWidth = letterSprites.getWidth();
            int spacing = letterWidth / 6;
            int total = length * letterWidth + (length - 1) * spacing;
            for (int i = 0; i < length; ++i) {
                if (textMessage.toUpperCase().charAt(i) == ' ') {
                    total -= (spacing + letterWidth) / 2;
                }
            }
            // A message wider than the screen starts at the left edge rather than at a negative x.
            int x = screenWidth - total >> 1;
            if (x < 0) {
                x = 0;
            }
            for (int i = 0; i < length; ++i) {
                char letter = textMessage.toUpperCase().charAt(i);
                if (letter != ' ') {
                    letterSprites.setFrame(letter - 65);
                    drawSpriteFrame(letterSprites, graphics, x, y, 256);
                    x += spacing + letterWidth;
                } else {
                    x += (spacing + letterWidth) / 2;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows the title sprite near the top, bobbing with GameEngine.sin of frameTicks / 6, and
     * after level 0 the subtitle at the same distance from the bottom; nothing is drawn for linked
     * levels.
     */
    private static final void drawArrows(Graphics graphics) {
        if (arrowsVisible && !GameEngine.linkedLevels) {
            int x = screenWidth >> 1;
            int y = (titleSprite.getHeight() >> 2) + (GameEngine.sin(frameTicks / 6) >> 14);
            if (GameEngine.currentLevel == 0) {
                graphics.setColor(palettes[palette][6]);
                drawSpriteFrame(titleSprite, graphics, x, y, 256);
                return;
            }
            graphics.setColor(palettes[palette][6]);
            drawSpriteFrame(titleSprite, graphics, x, y, 256);
            drawSpriteFrame(subtitleSprite, graphics, x, screenHeight - y, 256);
        }
    }

    // Effect record: active, x, y, elapsed, delay, progress, loops, size | kind << 16, owner
    private static final void addEffect(int x, int y, int size, int kind, int delay, int loops, int owner) {
        // Writes into a 30-slot ring, replacing the oldest when full. size and kind share one int,
        // size in the low 16 bits and kind above: size 2 with kind 1 stores 65538.
        int e = effectCursor * 9;
        effects[e] = 1;
        effects[e + 1] = x;
        effects[e + 2] = y;
        effects[e + 7] = size + (kind << 16);
        effects[e + 3] = 0;
        effects[e + 4] = delay;
        effects[e + 5] = 0;
        effects[e + 6] = loops;
        effects[e + 8] = owner;
        effectCursor++;
        effectCursor %= EFFECTS;
    }

    /**
     * Draws each active effect at its position, shifted with the slide the same way as backImage
     * so effects follow the outgoing image. While progress is below delay the tower sprite for the
     * size plays, once through if loops is 0 and back and forth loops times otherwise; afterwards
     * the bullet sprite steps through its frames over 600 units. Frames go back to 0 after
     * painting because these sprite objects are shared with other drawing.
     */
    private static final void drawEffects(Graphics graphics) {
        int offset = 0;
        switch (slideMode) {
            case 1:
                offset = slideOffset;
                break;
            case 2:
                offset = -slideOffset;
                break;
            default:
                break;
        }
        for (int i = 0; i < EFFECTS; ++i) {
            int e = i * 9;
            if (effects[e] == 1) {
                int size = effects[e + 7] & 0xffff;
                Sprite after = bulletSpriteA;
                Sprite before = towerSpriteC;
                switch (size) {
                    case 1:
                        after = bulletSpriteC;
                        before = towerSpriteA;
                        break;
                    case 2:
                        after = bulletSpriteB;
                        before = towerSpriteB;
                        break;
                    case 3:
                        after = bulletSpriteA;
                        before = towerSpriteC;
                        break;
                    default:
                        break;
                }
                if (effects[e + 5] < effects[e + 4]) {
                    short frames = before.getFrameData()[4];
                    int loops = effects[e + 6];
                    int frame;
                    if (loops == 0) {
                        if ((frame = effects[e + 5] * frames / effects[e + 4]) == frames) {
                            frame--;
                        }
                    } else {
                        // ping-pong through the frames
                        if ((frame = effects[e + 5] * (frames * loops * 2 - 1) / effects[e + 4] % (frames * 2 - 1))
                                >= frames) {
                            // One cycle is 2 * frames - 1 steps, and loops cycles span the delay.
                            // Example: 4 frames give steps 0 to 6, with 4, 5 and 6 folded to 3, 2
                            // and 1, so frames run 0, 1, 2, 3, 3, 2, 1.
                            frame = 2 * frames - frame - 1;
                        }
                    }
                    before.setFrame(frame);
                    before.paint(graphics, effects[e + 1], effects[e + 2] + offset);
                    before.setFrame(0);
                } else {
                    // elapsed * (frames - 1) / 600 steps through the frames, reaching the last
                    // frame at 600.
                    after.setFrame(effects[e + 3] * (after.getFrameData()[4] - 1) / 600);
                    after.paint(graphics, effects[e + 1], effects[e + 2] + offset);
                    after.setFrame(0);
                }
            }
        }
    }

    /**
     * Deactivates every effect without erasing its tile.
     */
    private static void clearEffects() {
        for (int i = 0; i < EFFECTS; ++i) {
            effects[i * 9] = 0;
        }
    }

    /**
     * Advances each active effect. While delayed, progress counts up; on the update it reaches
     * delay the tile area is erased with row colours and, for kind 1, two square sparkles start,
     * the second after 150 to 249 more units. After that elapsed counts up and the effect ends
     * once it passes 600.
     */
    private static final void updateEffects(int delta) {
        for (int i = 0; i < EFFECTS; ++i) {
            int e = i * 9;
            if (effects[e] == 1) {
                if (effects[e + 5] < effects[e + 4]) {
                    effects[e + 5] += delta;
                    if (effects[e + 5] >= effects[e + 4]) {
                        int width = 0;
                        int height = 0;
                        switch (effects[e + 7] & 0xffff) {
                            case 1:
                                width = 12;
                                height = 15;
                                break;
                            case 2:
                                width = 24;
                                height = 15;
                                break;
                            case 3:
                                width = 24;
                                height = 30;
                                break;
                            default:
                                break;
                        }
                        drawRowRect(effects[e + 1], effects[e + 2], width, height);
                        if ((effects[e + 7] >> 16 & 0xffff) == 1) {
                            addSparkle(effects[e + 1], effects[e + 2], 10, 200,
                                    300 + Math.abs(GameEngine.nextRandom() % 200), 10, 0, 1);
                            addSparkle(effects[e + 1], effects[e + 2], 10, 200,
                                    300 + Math.abs(GameEngine.nextRandom() % 200), 15,
                                    150 + Math.abs(GameEngine.nextRandom() % 100), 1);
                        }
                    }
                } else {
                    effects[e + 3] += delta;
                    if (effects[e + 3] > 600) {
                        effects[e] = 0;
                    }
                }
            }
        }
    }

    // Sparkle record: x, y, start size, end size, elapsed, duration, style, thickness, delay, waited
    private static final void addSparkle(int x, int y, int startSize, int endSize, int duration, int thickness,
            int delay, int style) {
        // Writes into a 15-slot ring that overwrites the oldest; sparkleCount is the write
        // position, not the number live. A sparkle waits delay units, then moves from startSize
        // toward endSize over duration.
        int s = sparkleCount * 10;
        sparkleData[s] = x;
        sparkleData[s + 1] = y;
        sparkleData[s + 2] = startSize;
        sparkleData[s + 3] = endSize;
        sparkleData[s + 4] = 0;
        sparkleData[s + 5] = duration;
        sparkleData[s + 7] = thickness;
        sparkleData[s + 6] = style;
        sparkleData[s + 8] = delay;
        sparkleData[s + 9] = 0;
        sparkleCount++;
        sparkleCount %= SPARKLES;
    }

    /**
     * Counts waiting time up to delay first, then elapsed; finished sparkles keep counting, but
     * drawSparkles ignores them once elapsed reaches duration.
     */
    private static final void updateSparkles(int delta) {
        for (int i = 0; i < SPARKLES; ++i) {
            int s = i * 10;
            if (sparkleData[s + 9] < sparkleData[s + 8]) {
                sparkleData[s + 9] += delta;
            } else {
                sparkleData[s + 4] += delta;
            }
        }
    }

    /**
     * Draws each running sparkle as a square outline of four filled bars. Style 1 interpolates the
     * half-size linearly and uses thickness as the bar width: size 10 with thickness 10 gives a
     * 40-pixel square with 10-pixel walls. Style 2 takes 8192 / size and 8192 / (size - thickness)
     * as inner and outer half-sizes, so the outline grows as size falls: spawnUnit's 512 with
     * thickness 24 starts at about 16, and at 50 reaches inner 163, outer 315.
     */
    private static final void drawSparkles(Graphics graphics) {
        for (int i = 0; i < SPARKLES; ++i) {
            int s = i * 10;
            if (sparkleData[s + 4] < sparkleData[s + 5] && sparkleData[s + 9] >= sparkleData[s + 8]) {
                int elapsed = sparkleData[s + 4];
                int duration = sparkleData[s + 5];
                int startSize = sparkleData[s + 2];
                int endSize = sparkleData[s + 3];
                int x = sparkleData[s];
                int y = sparkleData[s + 1];
                int thickness = sparkleData[s + 7];
                int style = sparkleData[s + 6];
                graphics.setColor(16777215);
                if (style == 2) {
                    int size = startSize + (endSize - startSize) * elapsed / duration;
                    int inner = 8192 / size;
                    int outer = 8192 / (size - thickness);
                    graphics.fillRect(x - outer, y - outer, 2 * Math.abs(outer), Math.abs(outer - inner));
                    graphics.fillRect(x - outer, y + inner, 2 * Math.abs(outer), Math.abs(outer - inner));
                    graphics.fillRect(x - outer, y - inner, outer - inner, 2 * inner);
                    graphics.fillRect(x + inner, y - inner, outer - inner, 2 * inner);
                } else if (style == 1) {
                    int size = startSize + (endSize - startSize) * elapsed / duration;
                    graphics.fillRect(x - size - thickness, y - size - thickness, size + thickness << 1, thickness);
                    graphics.fillRect(x - size - thickness, y + size, size + thickness << 1, thickness);
                    graphics.fillRect(x - size - thickness, y - size, thickness, size << 1);
                    graphics.fillRect(x + size, y - size, thickness, size << 1);
                }
            }
        }
        graphics.setColor(16777215);
    }

    /**
     * hudSprites[4] always animates; the others advance only while their mode is on.
     */
    private static final void updateHudSprites(int delta) {
        hudSprites[4].update(delta);
        if (frenzyMode) {
            hudSprites[2].update(delta);
            hudSprites[3].update(delta);
        }
        if (magnetMode) {
            hudSprites[9].update(delta);
            hudSprites[10].update(delta);
            hudSprites[11].update(delta);
        }
    }

    /**
     * Outside gameMode 2. In phase 1 each marker shows its active animation while active, else its
     * idle sprite unless hidden, shifted by shake and slide; marker B also hides while hudHidden.
     * In phase 2 markerSpriteB plays backward from its last frame to 0 over 1300 units at the
     * unshifted position.
     */
    private static void drawMarkers(Graphics graphics) {
        if (DCWall.gameMode != 2) {
            if (phase == 1) {
                if (showMarkerA) {
                    if (markerActive) {
                        markerSpriteB.paint(graphics, markerX + drawOffsetX, markerY + drawOffsetY);
                    } else if (!markerHidden) {
                        markerSpriteA.paint(graphics, markerX + drawOffsetX, markerY + drawOffsetY);
                    }
                }
                if (showMarkerB && !hudHidden) {
                    if (markerBActive) {
                        markerSpriteD.paint(graphics, markerBX + drawOffsetX, markerBY + drawOffsetY);
                    } else if (!markerBHidden) {
                        markerSpriteC.paint(graphics, markerBX + drawOffsetX, markerBY + drawOffsetY);
                    }
                }
            }
            if (phase == 2) {
                int last = markerSpriteB.getFrameData()[4] - 1;
                markerSpriteB.setFrame(last - last * phaseTime / 1300);
                markerSpriteB.paint(graphics, markerX, markerY);
            }
        }
    }

    /**
     * Runs only in GameEngine.mode 0 outside gameMode 2. An active animation plays until finished,
     * then rewinds and clears the active flag so the idle sprite can show again; idle sprites
     * animate only while not hidden.
     */
    private static void updateMarkerSprites(int delta) {
        if (DCWall.gameMode != 2 && GameEngine.mode == 0) {
            if (markerActive) {
                markerSpriteB.update(delta);
                if (markerSpriteB.isFinished()) {
                    markerSpriteB.setFrame(0);
                    markerActive = false;
                }
            } else if (!markerHidden) {
                markerSpriteA.update(delta);
            }
            if (markerBActive) {
                markerSpriteD.update(delta);
                if (markerSpriteD.isFinished()) {
                    markerSpriteD.setFrame(0);
                    markerBActive = false;
                    return;
                }
            } else if (!markerBHidden) {
                markerSpriteC.update(delta);
            }
        }
    }

    /**
     * Combines shake with the slide so screen-drawn layers follow the incoming image: in mode 1 it
     * sits screenHeight - slideOffset above the screen, in mode 2 the same distance below.
     */
    private static final void updateDrawOffset() {
        drawOffsetX = shakeX;
        drawOffsetY = shakeY;
        switch (slideMode) {
            case 1:
                drawOffsetY -= screenHeight - slideOffset;
                return;
            case 2:
                drawOffsetY += screenHeight - slideOffset;
                break;
            default:
                break;
        }
    }

    /**
     * Restarts phaseTime; entering phase 2 re-arms its one-time shake.
     */
    private static final void setPhase(int newPhase) {
        switch (newPhase) {
            case 2:
                shakeStarted = false;
                break;
            default:
                break;
        }
        phase = newPhase;
        phaseTime = 0;
    }

    /**
     * Besides the transitionCounter countdown, runs the timed phases: phase 2 starts a 250-unit
     * shake past 500 and returns to 1 after 1300 with a full redraw, phase 3 returns after 1000,
     * and phase 4 returns after 2500, throwing two random sparks per 100 units when the level's
     * first field is 0 outside gameMode 2.
     */
    private static final void updatePhase(int delta) {
        // Fires once per setTransitionCounter: a count of 2 reaches 0 on the third update, after
        // which the counter keeps falling below zero.
        if (transitionCounter == 0) {
            redrawPending = true;
        }
        transitionCounter--;
        phaseTime += delta;
        switch (phase) {
            case 2:
                if (phaseTime > 500 && !shakeStarted) {
                    setShake(250, 4);
                    shakeStarted = true;
                }
                if (phaseTime > 1300) {
                    setPhase(1);
                    redrawPending = true;
                    return;
                }
                break;
            case 3:
                if (phaseTime > 1000) {
                    setPhase(1);
                    return;
                }
                break;
            case 4: {
                int phaseType = GameEngine.levelData[GameEngine.currentLevel][0];
                if (DCWall.gameMode != 2 && phaseType == 0) {
                    sparkTimer += delta;
                    while (sparkTimer > 100) {
                        for (int i = 0; i < 2; ++i) {
                            int dir = GameEngine.nextRandom() % 255;
                            spawnParticle(Math.abs(GameEngine.nextRandom() % screenWidth),
                                    Math.abs(GameEngine.nextRandom() % screenHeight), GameEngine.sin(dir) >> 14,
                                    GameEngine.cos(dir) >> 14, 850 + GameEngine.nextRandom() % 80, 12, -1);
                        }
                        sparkTimer -= 100;
                    }
                }
                if (phaseTime > 2500) {
                    setPhase(1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances every animation by delta, phase and tints first. The slide offset grows linearly to
     * screenHeight over totalDuration, and slideMode returns to 0 at the end. Shake magnitude
     * falls linearly: 1000 units left of 2000 at strength 7 gives 3, so the offsets are random
     * remainders modulo 4.
     */
    public static void update(int delta) {
        updatePhase(delta);
        updateTints(delta);
        playerSprite.update(delta);
        if (slideMode != 0) {
            elapsedTime += delta;
            slideOffset = screenHeight * elapsedTime / totalDuration;
            if (elapsedTime >= totalDuration) {
                slideMode = 0;
            }
        }
        for (int i = 0; i < hudIconIds.length; ++i) {
            if (hudIcons[i] != null) {
                hudIcons[i].update(delta);
            }
        }
        if (shakeTimer > 0) {
            shakeTimer -= delta;
            if (shakeTimer > 0) {
                int magnitude = shakeTimer * shakeStrength / shakeDuration;
                shakeX = GameEngine.nextRandom() % (magnitude + 1);
                shakeY = GameEngine.nextRandom() % (magnitude + 1);
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        frameTicks += delta;
        // Must follow the shake and slide steps above, because it copies their results.
        updateDrawOffset();
        updateEffects(delta);
        updatePulses(delta);
        decrementTimer(delta);
        updateSparkles(delta);
        updateHudSprites(delta);
        // The trail grows only in phase 1 once the player's intro animation is over, the same
        // condition under which drawPlayer records positions.
        if (phase == 1 && playerSprite.isFinished()) {
            updateTrail(delta);
        }
        updateText(delta);
        updateGlints(delta);
        updateParticles(delta);
        decayBursts(delta);
        updateMarkerSprites(delta);
        advanceFade(delta);
        effectSpriteA.update(delta);
        effectSpriteC.update(delta);
        effectSpriteB.update(delta);
        currentStageSprite.update(delta);
        // A finished lane animation returns to the middle set, except the ending set, which has to
        // stay finished so drawLaneUnit keeps the units hidden.
        if (currentStageSprite.isFinished() && currentStageSprite != stageSpritesB[stageIndex]) {
            resetStageSprite();
        }
        if (fading) {
            fadeSprite.update(delta);
            if (fadeSprite.isFinished()) {
                fading = false;
            }
        }
    }

    /**
     * Adds amount to color channel by channel in place, capping each at its maximum: blue 0xF0
     * plus 0x20 gives 0x110, capped to 0xFF. Red is compared in its shifted position against
     * 0xFF0000.
     */
    private static int addColor(int color, int amount) {
        int r = (color & 0xff0000) + (amount & 0xff0000);
        int g = (color & 0xff00) + (amount & 0xff00);
        int b = (color & 0xff) + (amount & 0xff);
        return (r > 16711680 ? 16711680 : r) + (g > 65280 ? 65280 : g) + (b > 255 ? 255 : b);
    }

    /**
     * Channel-by-channel subtraction with each channel floored at 0, the counterpart of addColor.
     */
    private static int subtractColor(int color, int amount) {
        int r = (color & 0xff0000) - (amount & 0xff0000);
        int g = (color & 0xff00) - (amount & 0xff00);
        int b = (color & 0xff) - (amount & 0xff);
        return (r < 0 ? 0 : r) + (g < 0 ? 0 : g) + (b < 0 ? 0 : b);
    }

    // Blends from colour a (weight 0) to colour b (weight 255)
    private static int blendColor(int a, int b, int weight) {
        // Green is blended alone and masked with 0xff00, which divides by 256 in place; red and
        // blue are blended together because each weighted sum is at most 255 * 255 = 65025, under
        // 65536, so blue never carries into red. Dividing by 256 rather than 255 means full weight
        // on a channel of 255 yields 254.
        return ((b >> 8 & 0xff) * weight + (a >> 8 & 0xff) * (255 - weight) & 0xff00)
                + ((b & 0xff00ff) * weight + (a & 0xff00ff) * (255 - weight) >> 8 & 0xff00ff);
    }

    /**
     * Paints the power effects at their screen positions: the bomb sprite while bombMode is on, a
     * beam while bit 31 of beamRows[0][0] is set, a grapple line for each set grapple row whose
     * kind byte is not 2, and the single hazard by its kind.
     */
    private static void drawPowerEffects(Graphics graphics) {
        if (bombMode) {
            for (int i = 0; i < 1; ++i) {
                int x = GameEngine.toScreenX(GameEngine.bombRows[0][1]);
                int y = GameEngine.toScreenY(GameEngine.bombRows[0][2]);
                hudSprites[12].paint(graphics, x, y);
            }
        }
        // The beam spans from beamRows 0 to beamRows 2 across, and from the top, or from the
        // second lane unit while arrows show outside phase 3, down to its bottom. Five 1-pixel
        // columns on each side blend from a flickering edge colour toward the core colour.
        if ((GameEngine.beamRows[0][0] >> 31 & 1) != 0) {
            int left = GameEngine.toScreenX(GameEngine.beamRows[0][1]);
            int right = GameEngine.toScreenX(GameEngine.beamRows[2][1]);
            int bottom = GameEngine.toScreenY(GameEngine.beamRows[0][2]);
            int top = 0;
            if (arrowsVisible && phase != 3) {
                top = GameEngine.toScreenY(GameEngine.laneRows[1][5]);
            }
            int jitter = GameEngine.nextRandom() % 2;
            int glow = 255 - Math.abs(GameEngine.nextRandom() % 32);
            int beamLeft = left + jitter;
            int beamRight = right - jitter;
            int edgeColor = blendColor(2924501, 4042982, glow);
            int coreColor = 16777215;
            int k;
            for (k = 0; k < 5; k++) {
                graphics.setColor(blendColor(edgeColor, coreColor, k * 255 / 5));
                graphics.fillRect(beamLeft + k, top, 1, bottom - top);
                graphics.fillRect(beamRight - k, top, 1, bottom - top);
            }
            graphics.setColor(coreColor);
            // k is 5 here, so the core starts just inside the five edge columns on each side; the
            // + 1 includes the right-hand column.
            graphics.fillRect(beamLeft + k, top, beamRight - k - beamLeft - k + 1, bottom - top);
        }
        for (int i = 0; i < 3; ++i) {
            if ((GameEngine.grappleRows[i][0] >> 31 & 1) != 0 && (GameEngine.grappleRows[i][0] >> 16 & 0xff) != 2) {
                int hookX = GameEngine.toScreenX(GameEngine.grappleRows[i][1]);
                int hookY = GameEngine.toScreenY(GameEngine.grappleRows[i][3]);
                int baseX = GameEngine.toScreenX(GameEngine.laneRows[0][4] + GameEngine.laneRows[0][14] / 2);
                int baseY = GameEngine.toScreenY(GameEngine.laneRows[0][5]);
                hudSprites[0].paint(graphics, hookX, hookY);
                // Ten links are spaced from the base point at k = 0 toward the hook, the last one
                // a tenth of the way short of it.
                for (int k = 0; k < 10; ++k) {
                    int x = hookX * k / 10 + baseX * (10 - k) / 10;
                    int y = hookY * k / 10 + baseY * (10 - k) / 10;
                    hudSprites[1].paint(graphics, x, y);
                }
            }
        }
        for (int i = 0; i < 1; ++i) {
            int flags = GameEngine.hazardRows[0][0];
            if ((flags >> 31 & 1) != 0) {
                // Kind 0 draws a 2-pixel line from top to bottom whose colour and top flare pulse
                // with frameTicks; kind 1 paints a jittering sprite.
                int kind = flags >> 16 & 0xff;
                if (kind == 0) {
                    int x = GameEngine.toScreenX(GameEngine.hazardRows[0][1]);
                    int bottom = GameEngine.toScreenY(GameEngine.hazardRows[0][2]);
                    int top = GameEngine.toScreenY(GameEngine.hazardRows[0][3]);
                    graphics.setColor(blendColor(16711680, 16755200, Math.abs(GameEngine.sin(frameTicks >> 2) >> 8)));
                    int flare = Math.abs(GameEngine.sin(frameTicks >> 2) >> 15);
                    graphics.fillRect(x, top, 2, bottom - top);
                    graphics.fillRect(x - flare, top, 2 + flare * 2, 4 + (flare >> 1));
                }
                if (kind == 1) {
                    int x = GameEngine.toScreenX(GameEngine.hazardRows[0][1]);
                    int y = GameEngine.toScreenY(GameEngine.hazardRows[0][2]);
                    hudSprites[4].paint(graphics, x + GameEngine.nextRandom() % 3, y + GameEngine.nextRandom() % 2);
                }
            }
        }
    }

    /**
     * Draws the bonus centred, growing from scale 0 toward 1500, about six times size, over 2500
     * units of phase 4. For gameModes 1 and 4 the level's first field chooses 5000 for 0, 7500 for
     * 3 and 10000 otherwise; gameMode 2 shows 1000, gameMode 3 shows nothing and other modes show
     * 5000.
     */
    private static final void drawBonus(Graphics graphics) {
        int scale = 1500 * phaseTime / 2500;
        if (phaseTime > 2500) {
            return;
        }
        int bonus = 5000;
        int phaseType = GameEngine.levelData[GameEngine.currentLevel][0];
        if (DCWall.gameMode != 2) {
            if (DCWall.gameMode == 1 || DCWall.gameMode == 4) {
                if (phaseType == 0) {
                    bonus = 5000;
                } else if (phaseType == 3) {
                    bonus = 7500;
                } else {
                    bonus = 10000;
                }
            }
        } else {
            bonus = 1000;
        }
        if (DCWall.gameMode != 3) {
            drawNumber(graphics, digitSprites, screenWidth >> 1, screenHeight >> 1, bonus, scale, false, true);
        }
    }

    /**
     * Composes one frame. The off-screen canvas is repainted in full only when a redraw is
     * pending, in GameEngine.mode 1 or 2, or outside phase 1; otherwise it keeps its contents and
     * only the banner and tints are painted over it. The canvas then reaches the screen as a
     * two-image slide or shifted by the shake, every moving layer is painted on top, and the areas
     * outside leftEdge and rightEdge are masked last.
     */
    public static void draw(Graphics graphics, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        boolean fullRedraw = redrawPending || GameEngine.mode == 1 || GameEngine.mode == 2 || phase != 1;
        if (fullRedraw) {
            drawLayers(canvasGraphics);
        }
        drawWaveBanner(canvasGraphics);
        if (fullRedraw) {
            if (GameEngine.mode == 1 || GameEngine.mode == 2) {
                drawText(canvasGraphics);
                drawWarp(canvasGraphics);
            }
            drawSpawnIcons(canvasGraphics, GameEngine.currentLevel);
            redrawPending = false;
        }
        drawTints();
        // Mode 1 pushes the back image down by slideOffset while the front image comes down above
        // it; mode 2 moves both upward. Each image is clipped to its own part so neither overdraws
        // the other. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        switch (slideMode) {
            case 1:
                graphics.setClip(0, slideOffset, screenWidth, screenHeight - slideOffset);
                graphics.drawImage(backImage, 0, slideOffset, 20);
                graphics.setClip(0, 0, screenWidth, slideOffset);
                graphics.drawImage(frontImage, 0, slideOffset - screenHeight, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                graphics.setClip(0, 0, screenWidth, screenHeight - slideOffset);
                graphics.drawImage(backImage, 0, 0 - slideOffset, 20);
                graphics.setClip(0, screenHeight - slideOffset, screenWidth, slideOffset);
                graphics.drawImage(frontImage, 0, screenHeight - slideOffset, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            default:
                graphics.drawImage(frontImage, shakeX, shakeY, 20);
                break;
        }
        drawArrows(graphics);
        // In modes 1 and 2 the text and warp were drawn into the canvas above, so only other modes
        // draw them straight to the screen.
        if (GameEngine.mode != 1 && GameEngine.mode != 2 && DCWall.gameMode != 3) {
            drawText(graphics);
            drawWarp(graphics);
        }
        if (!GameEngine.linkedLevels || GameEngine.currentLevel == 0) {
            drawMarkers(graphics);
        }
        if (DCWall.gameMode != 3) {
            drawCounter(graphics);
        }
        if (slideMode == 0 && phase == 1 && GameEngine.playerRows[0][1] != 0) {
            drawTrail(graphics);
        }
        drawScroll(graphics);
        if (phase != 3) {
            drawHotbar(graphics);
        }
        drawEffects(graphics);
        drawParticles(graphics);
        drawSparkles(graphics);
        drawBursts(graphics);
        if (effectsVisible) {
            drawPowerEffects(graphics);
        }
        // Whether the score fade sits under or over the actors depends on which of events 83 to 85
        // started it.
        if (!overlayOnTop) {
            drawFade(graphics);
        }
        drawActors(graphics);
        if (overlayOnTop) {
            drawFade(graphics);
        }
        if (phase == 4) {
            graphics.setColor(16777215);
            drawBonus(graphics);
        }
        // Masks the margins outside the play field in the background colour, with a divider line
        // in slot 3.
        if (GameEngine.leftEdge > 0) {
            graphics.setColor(getPaletteColor(0));
            graphics.fillRect(0, 0, GameEngine.leftEdge, screenHeight);
            graphics.setColor(getPaletteColor(3));
            graphics.drawLine(GameEngine.leftEdge, 0, GameEngine.leftEdge, screenHeight);
        }
        if (GameEngine.rightEdge < screenWidth) {
            graphics.setColor(getPaletteColor(0));
            graphics.fillRect(GameEngine.rightEdge, 0, screenWidth, screenHeight);
            graphics.setColor(getPaletteColor(3));
            graphics.drawLine(GameEngine.rightEdge, 0, GameEngine.rightEdge, GameScreen.getScreenHeight());
        }
        if (DCWall.debugMode && GameEngine.debugInfo) {
            graphics.drawString(new StringBuffer().append("").append(frameCounter.frameCount).append(",")
                    .append(GameEngine.levelData[GameEngine.currentLevel][6]).append("/?").toString(), 0, 0, 20);
        }
    }

    /**
     * Fixed panel size in pixels; drawScoreBar offsets its starting cell by these values.
     */
    public static final int getPanelHeight() {
        return 170;
    }

    public static final int getPanelWidth() {
        return 135;
    }

    /**
     * Draws a level's progress bitmap as a 15 by 34 grid of 9x4 cells on a 10x5 pitch, walking
     * back from the last cell at the bottom right, row by row upward. Only cells whose bit is set
     * are painted: the first litCells of them take the row colour, the rest a fixed colour. Row
     * colours run from the red end at the bottom row toward the yellow end at the top.
     */
    public static final void drawScoreBar(Graphics graphics, int x, int y, int value, int total, int level) {
        // Levels from 15 up all draw bitmap 15 with nothing lit, since value 0 keeps the product
        // with Integer.MAX_VALUE at 0.
        if (level >= 15) {
            level = 15;
            value = 0;
            total = 1000000;
        }
        int white = 16777215;
        int red = 16735245;
        int yellow = 16634626;
        int lit = 0;
        // Example: barCellCounts 45 for level 0 with value 500 of 1000 lights 45 * 500 / 1000 = 22
        // cells.
        int litCells = barCellCounts[level] * value / total;
        int cell = 509;
        int left = x + getPanelWidth();
        int cellY = y + getPanelHeight();
        int cellX = left;
        graphics.setColor(0);
        int column = 14;
        int row = 34;
        int alpha = 255;
        // On DCWall screen 24 in bar state 6, the white highlight fades out over 1000 units of
        // barTimer.
        if (DCWall.currentScreenIndex == 24 && DCWall.barState == 6) {
            alpha = Math.max(0, 255 - 255 * DCWall.barTimer / 1000);
        }
        int baseColor = blendColor(yellow, red, 255);
        int topColor = blendColor(baseColor, white, alpha);
        // cells are drawn from the last bit backwards, 15 per row
        while (cell > 0) {
            if (bitmapRows[level][cell] != 0) {
                if (lit < litCells) {
                    // Cells ten or more before the lit edge get the plain row colour; the last ten
                    // shade toward the highlight, the final one at weight 25.
                    graphics.setColor(blendColor(topColor, baseColor, Math.min((litCells - lit) * 255 / 10, 255)));
                    lit++;
                } else {
                    graphics.setColor(13816530);
                }
                graphics.fillRect(cellX, cellY, 9, 4);
            }
            cellX -= 10;
            cell--;
            // After 15 columns the walk moves up one row of 5 pixels, back to the right side, and
            // recomputes the row colours.
            if (--column < 0) {
                cellY -= 5;
                column = 14;
                cellX = left;
                row--;
                baseColor = blendColor(yellow, red, 255 * row / 34);
                topColor = blendColor(baseColor, white, alpha);
            }
        }
    }

    /**
     * Spreads packed bits into one byte per cell, least significant bit of each word first,
     * loading the next word after every 32 bits. 510 cells use the first 16 words, leaving the top
     * two bits of word 15 unread.
     */
    private static void unpackBits(int[] packed, byte[] dest, int columns, int rows) {
        int index = 0;
        int word = 0;
        int bit = 0;
        word++;
        int bits = packed[0];
        while (index < columns * rows) {
            dest[index++] = (byte) (bits >> bit & 1);
            if (++bit >= 32) {
                bits = packed[word++];
                bit = 0;
            }
        }
    }

    /**
     * Builds bitmapRows once from initialize: a 510-byte grid of 15 by 34 cells for each of the 16
     * levels.
     */
    private static final void loadBitmaps() {
        bitmapRows = new byte[16][];
        for (int i = 0; i < 16; ++i) {
            bitmapRows[i] = new byte[510];
            unpackBits(bitmapData[i], bitmapRows[i], 15, 34);
        }
    }
}
