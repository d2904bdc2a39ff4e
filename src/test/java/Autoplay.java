/**
 * Plays the game fast: the engine is ticked here, with DCWall's frame loop held off, by a player
 * that always has the paddles under the ball and launches it at once.
 */
class Autoplay {
    interface Until {
        boolean done();
    }

    /**
     * Ticks 50 ms at a time until done or the tick budget runs out; steer false leaves the
     * paddles where they are.
     */
    static boolean play(int ticks, boolean steer, Until until) {
        synchronized (GameMidlet.getInstance()) {
            for (int i = 0; i < ticks; ++i) {
                if (until.done()) {
                    return true;
                }
                if (GameEngine.state == 4) {
                    GameEngine.onKeyState(0, 53);
                    GameEngine.onKeyState(1, 53);
                }
                if (steer) {
                    steer();
                }
                GameEngine.tick(50);
            }
            return until.done();
        }
    }

    private static void steer() {
        int[] ball = GameEngine.playerRows[0];
        for (int lane = 0; lane < 2; ++lane) {
            int[] paddle = GameEngine.laneRows[lane];
            // land the ball off the middle, so that it goes on at an angle
            int x = ball[4] + (4 << 8) - paddle[14] / 2 + (GameEngine.random.nextInt() % (paddle[14] / 3));
            paddle[4] = Math.max(GameEngine.leftEdge << 8, Math.min(x, (GameEngine.rightEdge << 8) - paddle[14]));
        }
    }

    /**
     * Sends the ball past the bottom paddle until the lives are gone and the run is over.
     */
    static boolean loseAllLives() {
        return play(2000, false, () -> {
            if (GameEngine.state == 4) {
                int[] ball = GameEngine.playerRows[0];
                int[] paddle = GameEngine.laneRows[0];
                paddle[4] = GameEngine.leftEdge << 8;
                ball[4] = (GameEngine.rightEdge - 10) << 8;
                ball[2] = 0;
                ball[3] = 40;
            }
            return GameEngine.levelFinished;
        });
    }
    /**
     * Starts gameType on the engine alone, on stage or round layouts, and ends the opening.
     */
    static void playOn(int gameType, int stage) {
        GameEngine.prepareLevel();
        GameEngine.gameType = gameType;
        if (gameType == 0) {
            GameEngine.setStage(stage);
        }
        GameEngine.tick(50);
        GameEngine.skipRequested = true;
        GameEngine.tick(50);
        GameEngine.skipRequested = false;
        if (GameEngine.state != 4) {
            throw new AssertionError("not in play");
        }
        GameEngine.onKeyState(0, 53);
        GameEngine.onKeyState(1, 53);
    }

    static int slotOfType(int type) {
        int first = GameEngine.levelData[GameEngine.currentLevel][7];
        for (int i = first; i < first + GameEngine.levelData[GameEngine.currentLevel][1]; ++i) {
            if (GameEngine.isTileActive(GameEngine.tileWords[i]) && GameEngine.tileType(GameEngine.tileWords[i]) == type) {
                return i;
            }
        }
        throw new AssertionError("no tile of type " + type);
    }

    /**
     * Takes every other tile of the level away, so the ball meets this one alone.
     */
    static void leaveOnly(int slot) {
        int first = GameEngine.levelData[GameEngine.currentLevel][7];
        for (int i = first; i < first + GameEngine.levelData[GameEngine.currentLevel][1]; ++i) {
            if (i != slot) {
                GameEngine.tileWords[i] &= ~(1 << 31);
            }
        }
    }

    /**
     * Sends the ball straight up into tile slot i from just below it, for one tick.
     */
    static void shootAt(int i) {
        int word = GameEngine.tileWords[i];
        int[] ball = GameEngine.playerRows[0];
        ball[4] = GameEngine.toPixelX(GameEngine.tileX(word)) + 8 << 8;
        ball[5] = GameEngine.toPixelY(GameEngine.tileY(word)) + (GameEngine.tileSize(word) == 3 ? 30 : 15) + 2 << 8;
        ball[2] = 0;
        ball[3] = -40;
        GameEngine.tick(50);
    }
}
