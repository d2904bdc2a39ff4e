import java.util.Random;

public final class GameEngine {
    public static int state;
    public static int gameType;
    public static boolean resetPending;
    public static boolean levelFinished;
    public static boolean playerVisible;
    public static boolean debugFlag;
    public static boolean introPending;
    public static int totalScore;
    public static int livesLeft;
    public static int stageNumber;
    public static int totalKills;
    public static int gameMusic = -1;
    public static int[] spawnTypes = new int[0];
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
    public static int mode;
    public static int[][] levelData;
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
    public static int scoreValue;
    public static int animTick;
    public static boolean debugInfo;
    public static int[][] playerRows;
    public static int[][] laneRows;
    public static int[][] enemyRows;
    public static int[][] grappleRows;
    public static int[][] beamRows;
    public static int[][] hazardRows;
    public static int[][] bombRows;

    public static int nextRandom() {
        return random.nextInt();
    }

    static {
        for (int i = 0; i < 256; ++i) {
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
        // Every item kind but 2 (icon only) and 13 (unused) is on the help pages.
        for (int i = 0; i < enabledTypes.length; ++i) {
            enabledTypes[i] = i != 2 && i != 13;
        }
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

    public static void initEngine() {
    }

    public static void startNewGame() {
    }

    public static void prepareLevel() {
    }

    public static void setStage(int stage) {
    }

    public static void setScreenSize(int width, int height) {
    }

    public static void resetEngine() {
    }

    public static void resetAll() {
    }

    public static void tick(int ms) {
    }

    public static void onKeyState(int type, int digit) {
    }

    public static void addScore(int points) {
        totalScore += points;
    }

    public static int getScore() {
        return 0;
    }

    public static int tileX(int word) {
        return 0;
    }

    public static int tileY(int word) {
        return 0;
    }

    public static int tileType(int word) {
        return 0;
    }

    public static int tileSize(int word) {
        return 0;
    }

    public static int tileState(int word) {
        return 0;
    }

    public static int tileFrame(int word) {
        return 0;
    }

    public static boolean isTileActive(int word) {
        return false;
    }

    public static int toPixelX(int column) {
        return 0;
    }

    public static int toPixelY(int row) {
        return 0;
    }

    public static int toScreenX(int x) {
        return 0;
    }

    public static int toScreenY(int y) {
        return 0;
    }
}
