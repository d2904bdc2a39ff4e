/*
 * Runs the game's top-level flow as a state machine on screenState. update, onKey and paint each
 * branch on that state, and a change asked for through requestState or requestScreen takes effect
 * only at the start of the next update, in processPendingState and then applyScreenChange. Menus
 * are frameCounter panels in the screens array, built during loading by buildMenus and
 * buildMainScreens. tickScreen passes their command and soft-key codes to handleCommand and
 * handleSoftKey, and the boot, game-load, intro and save sequences advance one step per update in
 * stepIntro by stepping commandQueue[1]. Play itself is left to GameEngine and drawn by Effects.
 * Progress, statistics, achievements and milestones persist in record "g", and sound, vibrate and
 * hint settings in record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields and methods are static, so one shared set of values holds the whole flow. The
 * few instance methods, update, paint, onKey and onMenuAction among them, act on that shared
 * state; showingTimer is the only instance field.
 */
public class DCWall extends GameMidlet {
	/**
	 * Holds the state to switch to at the start of the next update, and -1 means none. As a static
	 * int it starts at 0, so the first processPendingState enters state 0 and resets the progress
	 * bar and music before booting. A later requestState in the same update replaces an earlier
	 * one.
	 */
	private static int pendingState;
	/**
	 * Selects what update, onKey and paint do: 0 runs loading steps, 1 shows
	 * screens[currentScreenIndex], 2, 10 and 11 are timed screens, 3 is play, and 5, 6 and 8 hand
	 * control to scoreStore, ListMenu and menuHandler. 7 is the settings-saving transition and 9
	 * the intro animation. In state 4 update stops after its common steps.
	 */
	public static int screenState;
	/**
	 * Picks the sequence stepIntro runs while screenState is 0: 0 boots, 2 loads a game, 4
	 * prepares the intro animation and 5 saves and returns to the menu, while 3 does nothing.
	 * paintBackground also uses 0 to choose its colors.
	 */
	private static int stepPhase;
	private static boolean savePending = false;
	/**
	 * Panels indexed by screen number, with 36 slots allocated in buildMenus; slots that are never
	 * built stay null. parentScreens[i] is the screen that soft key 5 goes back to from screen i,
	 * and an entry never set is 0.
	 */
	private static frameCounter[] screens;
	private static int[] parentScreens;
	/**
	 * gainPanel and rankPanel are drawn on result screen 24 by paintScoreScreen and ticked in
	 * tickBanner. rankPanel's title is renamed each time the animated bar moves into a new rank.
	 */
	private static frameCounter gainPanel;
	private static frameCounter rankPanel;
	/**
	 * Screen to show once screenState is 1, where -1 means none. It is kept while another state
	 * runs and is applied by applyScreenChange only when state 1 is entered or already current.
	 */
	private static int nextScreen;
	public static int currentScreenIndex;
	/**
	 * The one dialog shared by tutorials and the debug message. While dialogOpen is set, update
	 * ticks only this panel, onKey sends every key to it, and paint draws it over the current
	 * state at dialogX, dialogY.
	 */
	private static frameCounter dialogPanel;
	private static boolean dialogOpen = false;
	private static int dialogX = 0;
	private static int dialogY = 0;
	public static TextRenderer headerText = null;
	public static TextRenderer footerText = null;
	/**
	 * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style and small size.
	 */
	public static final Font defaultFont = Font.getFont(0, 0, 8);
	private static Sprite[] buttonLabels;
	/**
	 * Sprite ids for menu button icons, loaded into buttonLabels in the same order, so callers
	 * pick an icon by its index here. The id at index 5 also serves as the third frame of every
	 * icon.
	 */
	private static final int[] buttonLabelIds = new int[]{
		65584, 131117, 131107, 65588, 131096, 131098, 131081, 65570, 131087, 131132,
		131093, 131085, 131091, 131073, 131104, 131106, 65572, 131130, 65568, 131095,
		393223, 393223, 393220, 393229, 393218, 393225, 393227, 65588, -1
	};
	private static final int imageSlots = 2;
	private static Image[] images;
	/**
	 * Key bits for the current state. In play, '4' (code 52) sets 1, '6' (54) sets 2, '2' (50)
	 * sets 4, '8' (56) sets 8 and '5' (53) sets 16, and each bit is cleared on release. Timed
	 * screens and the intro only test whether any bit is set, and end early when one is.
	 */
	private static int inputFlags;
	private static StateHelper scoreStore;
	private static ResourceHelper menuHandler;
	private static boolean bootOffer;
	private static int idleTime;
	/**
	 * Eight shared slots: [0] menu music state, [1] progress from 0 to 100 for loading steps and
	 * transitions, [2] set to 1 by loadSettings, [3] 1 while settings are changed but not saved,
	 * [4] and [5] the state and screen a transition goes to, [6] and [7] the state (1 meaning a
	 * screen) and screen to go to after menuHandler finishes in state 8.
	 */
	private static int[] commandQueue;
	/**
	 * Set when menuHandler reports mode 4. It switches some menu texts and hides the reset entry,
	 * makes round mode and stage mode always start fresh, and leaves record writes disabled after
	 * saveSettings.
	 */
	private static boolean isTrialMode;
	/**
	 * Set by commands 200, 201, 202 and 203 to 1, 2, 3 and 4, and -1 before any choice. Mode 2
	 * counts stages up to 61 with continues, mode 3 counts playTime and mode 4 reports the level
	 * reached.
	 */
	public static int gameMode;
	/**
	 * Milliseconds of play in mode 3, counted only while the countdown is over and no dialog is
	 * open. It restarts at 0 when a challenge starts or continues, and its value in seconds goes
	 * to score slot 3.
	 */
	public static int playTime;
	/**
	 * Added to GameEngine.currentLevel + 1 for the mode 4 result, and set to minus
	 * getDifficultyOffset. Any difficulty from 1 to 4 makes it -5, so reaching currentLevel 9
	 * reports 5.
	 */
	public static int scoreOffset;
	private static boolean firstTime;
	private static boolean firstRunFlag;
	private static boolean hintsOn;
	private static boolean roundEnded;
	private static boolean gameLoaded;
	public static int tickCounter;
	/**
	 * Added to roundLevelBase each time a round ends in modes 1, 3 and 4. applyDifficulty sets it
	 * to 5, and it is 0 before that.
	 */
	public static int levelsPerRound;
	/**
	 * Stages finished in the current mode 2 run. At 61 the run ends, and achievement type 4
	 * compares this count with its goal.
	 */
	public static int levelsPlayed;
	/**
	 * Continues left in mode 2. A new run starts with 4, and building the stage-mode result screen
	 * or starting after a run with no lives left takes one.
	 */
	private static int continueCount;
	/**
	 * difficulty is 1 to 4 once chosen and -1 before. defaultDifficulty is the one last started
	 * with and is saved with the game, and previousDifficulty lets key 7 on screen 21 undo a new
	 * choice.
	 */
	public static int difficulty;
	public static int defaultDifficulty;
	public static int previousDifficulty;
	/**
	 * Countdown in milliseconds. While it is above 0 in play state, the engine is not ticked and
	 * paint shows the seconds left. Closing a dialog or resuming sets it to 3000, and '5' clears
	 * it.
	 */
	private static int overlayTimer;
	/**
	 * Current page of item screen 11, used as an index into itemTextIds, GameEngine.enabledTypes
	 * and Effects.itemImages alike.
	 */
	private static int itemIndex;
	private static final int[] itemTextIds;
	private static Sprite titleBanner;
	private static Image titleImage;
	private static Sprite leftArrow;
	private static Sprite rightArrow;
	private static Sprite lockedBadge;
	private static Sprite unlockedBadge;
	private static Image[] listImages;
	private static boolean resuming;
	/**
	 * Number of tutorial flags. It equals the 34 entries of tutorialTextIds and sets how many
	 * bytes saveSettings writes and loadSettings reads.
	 */
	private static int tutorialCount;
	private static final int[] tutorialTextIds;
	/**
	 * One flag per tutorial text, set when showTutorial has shown it. The flags are saved in
	 * record "s", so a text stays shown across runs until the hints toggle or resetGame clears
	 * them.
	 */
	private static boolean[] tutorialShown;
	/**
	 * Rank i covers scores from scoreThresholds[i] up to, but not including, scoreThresholds[i +
	 * 1].
	 */
	private static final int[] scoreThresholds;
	private static final int[] rankNameIds;
	/**
	 * Rank whose name and bar screen 17 shows. Entering the screen sets it from the current score,
	 * and '4' and '6' step it.
	 */
	private static int rankIndex;
	/**
	 * Highest rank the result animation has reached, saved with the game. tickBanner raises it as
	 * the counted score crosses band edges, while barRank, the rank whose bar is drawn, goes up by
	 * one at the end of each level-up sequence.
	 */
	private static int reachedRank;
	/**
	 * Points earned in the round just finished that are not yet added to totalScore. The result
	 * animation counts them into the bar, and leaving screen 24 adds whatever is left.
	 */
	private static int pendingScoreGain;
	/**
	 * Score already counted into rank progress, saved with the game. paintRankBar overwrites it
	 * with GameEngine.getScore() each time screen 17 is drawn.
	 */
	private static int totalScore;
	private static int barRank;
	/**
	 * Milliseconds since start, advanced every update. Only paintOverlay reads it, to phase the
	 * high-score pulse.
	 */
	private static int frameTime;
	/**
	 * Score at the last upload in updateScores, so that each upload sends only the gain since the
	 * one before.
	 */
	private static int lastSaveScore;
	/**
	 * Milliseconds spent in play state, saved with the game. It is shown on the statistics screen
	 * and checked by achievement type 15, whose goals are in milliseconds: 36000000 is ten hours.
	 */
	private static int totalTime;
	/**
	 * roundLevelBase counts the levels of earlier rounds, rising by levelsPerRound per round.
	 * savedLevelBase is the base that command 204 returns to, and bestLevel is the highest base
	 * reached.
	 */
	public static int roundLevelBase;
	public static int savedLevelBase;
	public static int bestLevel;
	public static int bonusCount;
	private static boolean highScoreAchieved;
	/**
	 * stageLives and stageScore are the mode 2 lives and score captured as each new stage starts,
	 * which retry command 214 restores. levelLives and levelScore do the same for mode 1, and 5
	 * lives with 0 points means a fresh start.
	 */
	public static int stageLives;
	public static int stageScore;
	public static int levelLives;
	public static int levelScore;
	/**
	 * Level base at the moment the last mode 1 game ended. Achievement types 1 to 3 count levels
	 * from it.
	 */
	private static int runStartLevel;
	/**
	 * Set by the key code. While it is set, game state, scores and high scores are not saved, and
	 * key 48 runs menu action 0.
	 */
	public static boolean debugMode;
	/**
	 * Shift register of pressed keys: each press shifts it left by 4 and puts the low 4 bits of
	 * the key code in, so it always holds the last eight codes.
	 */
	private static int inputCode;
	/**
	 * Offsets and velocities in 16.16 fixed point for the intro icons in effect stage 2. paintSky
	 * adds offset n to grid node n, and tickEffects applies the velocities together with a
	 * downward pull.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleVX;
	private static int[] particleVY;
	/**
	 * One RGB color per horizontal band of the intro background. bandHeights gives each band's
	 * share of the screen height in percent, and the six shares add up to 100.
	 */
	private static final int[] colorRamp;
	private static final int[] bandHeights;
	/**
	 * Top y of each band in pixels, computed by initTunnel from bandHeights and the screen height.
	 */
	private static int[] bandTops;
	/**
	 * Amount added to each color channel in colorAt. It ramps from 0 to 64 and back down during
	 * effect stages 0 and 1.
	 */
	private static int glowLevel;
	/**
	 * Milliseconds into the intro animation, and its stage from 0 to 3. tickEffects advances both
	 * and paintSky draws from them.
	 */
	private static int effectTime;
	private static int effectStage;
	private static Sprite tunnelSprite;
	/**
	 * Five moving triangle groups of the intro, each with a 16.16 position, two size scales, a
	 * direction on GameEngine.sin's circle (where adding 64 gives the cosine), and a countdown
	 * until it respawns.
	 */
	private static int[] ribbonX;
	private static int[] ribbonY;
	private static int[] ribbonScaleA;
	private static int[] ribbonScaleB;
	private static int[] ribbonAngle;
	private static int[] ribbonTimer;
	/**
	 * Achievement point totals that reach milestones. With 20 points per achievement, they need 1,
	 * 3, 5, 7 and 9 unlocked achievements.
	 */
	private static final int[] milestonePoints;
	private static final int[] milestoneTextIds;
	private static boolean[] milestoneReached;
	/**
	 * Time taken by the last paint call, from its start to its end.
	 */
	public static long frameStartMillis;
	public static long frameEndMillis;
	public static long frameDuration;
	/**
	 * Set by menu action 0 and used by the next update, which pauses a running game by moving to
	 * screen 4 unless the state is 0 or inMenuBackground is set.
	 */
	private static boolean pauseRequested;
	public static long now;
	public static long lastFrameMillis;
	/**
	 * Phase of the result-screen animation: 0 start, 1 hold, 2 count-up, 3, 4 and 5 the level-up
	 * sequence, 6 done. resetScores returns it to 0 before screen 24 is shown.
	 */
	public static int barState;
	private static int scrollOffset;
	/**
	 * Milliseconds spent in phases 1, 2 and 6 of the result animation.
	 */
	public static int barTimer;
	/**
	 * Milliseconds spent in level-up phases 3 to 5, reset at each change of phase.
	 */
	private static int phaseDistance;
	/**
	 * prevScore is the gain still to be counted and targetScore the number shown below the bar.
	 * barWidth and barFill are the size of the current rank band and how far the score is into it,
	 * as passed to Effects.drawScoreBar.
	 */
	private static int prevScore;
	private static int targetScore;
	private static int barWidth;
	private static int barFill;
	private boolean showingTimer = false;
	/**
	 * When set, paintBackground uses the second color pair and update does not pause play on
	 * request.
	 */
	private static boolean inMenuBackground;
	/**
	 * One row per achievement: type, goal, title text id, description text id and points. There
	 * are 50 rows of 20 points each, which gives the 1000 shown as the maximum on the achievement
	 * screens.
	 */
	private static final int[][] achievementTable;
	/**
	 * State per achievement: 0 locked, 1 unlocked but not yet presented, and 2 once screen 29 has
	 * presented it.
	 */
	private static int[] achievementState;
	/**
	 * Entry shown on browsing screen 16, stepped by '4' and '6' with wrap-around.
	 */
	private static int selectedAchievement;
	/**
	 * Scan position for newly unlocked entries. Each visit to screen 29 presents the next entry
	 * with state 1 from here on.
	 */
	private static int newAchievement;
	
	public final frameCounter newPanel() {
		return new frameCounter();
	}
	
	/**
	 * Builds the one shared dialog panel. Because showDialog only refills its text, this has to
	 * run (at loading progress 40) before any tutorial or debug message can appear.
	 */
	private static void createDialog() {
		dialogPanel = new frameCounter();
		dialogPanel.setLayout(2, 1, 1);
		dialogPanel.selectedIndex = 0;
	}
	
	/**
	 * Clears the current selection, replaces the text in row 0 and lays the panel out again for
	 * the current screen size. The dialogOpen flag then freezes everything else until a closing
	 * key arrives in onKey.
	 */
	private static void showDialog(String text) {
		dialogOpen = true;
		GameScreen.clearSelection();
		dialogPanel.addText(0, 1, text, null, -1);
		centerDialog();
		dialogPanel.activate();
		GameScreen.selectItem(1, 0);
	}
	
	/**
	 * Centers a panel five sixths as wide and three fifths as high as the screen. For 240 by 320
	 * that gives 200 by 192 at dialogX 20, dialogY 64; the shift binds after the minus, so each
	 * margin is the leftover space halved.
	 */
	private static final void centerDialog() {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		int w = screenW * 5 / 6;
		int h = screenH * 3 / 5;
		dialogX = screenW - w >> 1;
		dialogY = screenH - h >> 1;
		dialogPanel.layout(w, h);
	}
	
	/**
	 * Each tutorial text is shown at most once, until the flags are cleared by the hints toggle
	 * (111) or resetGame, and only while hintsOn is set. The engine is reset before the dialog.
	 */
	public static void showTutorial(int index) {
		if (!tutorialShown[index] && !dialogOpen && hintsOn) {
			GameEngine.resetEngine();
			showDialog(GameScreen.readString(tutorialTextIds[index]));
			tutorialShown[index] = true;
		}
	}
	
	/**
	 * When a dialog is open, every key goes to it, and key 1 with type 3 or '5' (code 53) on type
	 * 0 closes it. Otherwise the key is handled by the current screenState. In both cases the code
	 * is then added to inputCode.
	 */
	public final void onKey(int key, int type) {
		if (dialogOpen) {
			if (type == 3 && key == 1 || type == 0 && GameScreen.mapKeyToDigit(key) == 53) {
				dialogOpen = false;
				GameScreen.clearSelection();
				// After closing, the play selection is rebuilt as processPendingState builds it:
				// item 9, and item 14 when a skip is offered outside mode 2. On a menu screen the
				// current panel is activated again.
				if (screenState == 3) {
					GameScreen.selectItem(9, 0);
					if (GameEngine.skipOffered && gameMode != 2) {
						GameScreen.selectItem(14, 0);
					}
				} else if (screenState == 1) {
					screens[currentScreenIndex].activate();
				}
				// Play resumes only after a 3-second countdown. The frame clock restarts so that
				// the time the dialog was open does not arrive in the next update as one large
				// elapsed value.
				setOverlayTimer(3000);
				resetFrameClock();
			} else {
				dialogPanel.onKey(key, type);
			}
		} else {
			switch(screenState) {
			case 1:
				// A key press on any menu screen sets music state 0 (left by menu action 0) to 1,
				// so that the next eligible screen can start the menu music again.
				if (commandQueue[0] == 0) {
					commandQueue[0] = 1;
				}
				screens[currentScreenIndex].onKey(key, type);
				// On screen 17, '4' and '6' (codes 52 and 54) step through the rank names. The
				// title and layout are rebuilt here because the screen is not entered again.
				if (currentScreenIndex == 17 && type == 0) {
					switch(GameScreen.mapKeyToDigit(key)) {
					case 52:
						--rankIndex;
						break;
					case 54:
						++rankIndex;
					}
					// Wraps the index within 0 to 15 for 16 names; paintRankBar reads
					// scoreThresholds[rankIndex + 1], which has one entry more than the names.
					if (rankIndex < 0) {
						rankIndex = rankNameIds.length - 1;
					}
					if (rankIndex >= rankNameIds.length) {
						rankIndex = 0;
					}
					screens[17].setTitle(GameScreen.readString(rankNameIds[rankIndex]), null);
					screens[17].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
				}
				int digit;
				// On screen 16, '4' and '6' step through all 50 achievements with wrap-around, so
				// '4' at entry 0 goes to 49. Requesting screen 16 again makes applyScreenChange
				// show the new entry.
				if (currentScreenIndex == 16 && type == 0 && ((digit = GameScreen.mapKeyToDigit(key)) == 52 || digit == 54)) {
					if (digit == 52) {
						--selectedAchievement;
						if (selectedAchievement < 0) {
							selectedAchievement = achievementTable.length - 1;
						}
					}
					if (digit == 54) {
						++selectedAchievement;
						if (selectedAchievement >= achievementTable.length) {
							selectedAchievement = 0;
						}
					}
					requestScreen(16);
				}
				// Screen 29 draws the description panel of screen 16 inside its own layout, so
				// keys are passed to that panel as well.
				if (currentScreenIndex == 29) {
					screens[16].onKey(key, type);
				}
				// On screen 11, '4' and '6' turn item pages. The step is repeated past entries
				// whose text is null or whose type is disabled in GameEngine.enabledTypes.
				if (currentScreenIndex == 11 && type == 0) {
					int keyDigit = GameScreen.mapKeyToDigit(key);
					String str = null;
					// step to the next page that has a text and is enabled
					do {
						switch(keyDigit) {
						case 52:
							--itemIndex;
							break;
						case 54:
							++itemIndex;
						}

						if (itemIndex < 0) {
							itemIndex = itemTextIds.length - 1;
						}
						if (itemIndex > itemTextIds.length - 1) {
							itemIndex = 0;
						}
					} while((str = GameScreen.readString(itemTextIds[itemIndex])) == null || !GameEngine.enabledTypes[itemIndex]);

					// The page is rebuilt only for '4' and '6'; any other key leaves it as it is.
					if (keyDigit == 52 || keyDigit == 54) {
						showItemPage();
					}
				}
				break;
			case 2:
			case 10:
			case 11:
				// On the timed screens, any press sets inputFlags so that tickMenuLoad, called at
				// once, leaves the screen early.
				if (type == 0) {
					inputFlags = 16;
				}
				tickMenuLoad(screenState);
				break;
			case 3:
				// During play each mapped press sets its bit in inputFlags and each release clears
				// it. The engine also gets every press and release through onKeyState.
				if (type == 0) {
					int pressed;
					switch(pressed = GameScreen.mapKeyToDigit(key)) {
					case 50:
						inputFlags |= 4;
						break;
					case 52:
						inputFlags |= 1;
						break;
					case 53:
						// While the countdown runs, '5' only cancels it and returns, so that press
						// never reaches the engine or sets the fire bit.
						if (overlayTimer > 0) {
							overlayTimer = 0;
							return;
						}

						inputFlags |= 16;
						break;
					case 54:
						inputFlags |= 2;
						break;
					case 56:
						inputFlags |= 8;
					}
					GameEngine.onKeyState(type, pressed);
				}
				if (type == 1) {
					int released;
					switch(released = GameScreen.mapKeyToDigit(key)) {
					case 50:
						inputFlags &= ~4;
						break;
					case 52:
						inputFlags &= ~1;
						break;
					case 53:
						inputFlags &= ~16;
						break;
					case 54:
						inputFlags &= ~2;
						break;
					case 56:
						inputFlags &= ~8;
					}
					GameEngine.onKeyState(type, released);
				}
				// Key 9 pauses to screen 4. Key 14 or '5' asks the engine to skip, but only while
				// GameEngine.skipOffered is set.
				if (type == 3 || type == 0) {
					if (key == 9) {
						requestScreen(4);
					} else if (key == 14 || type == 0 && GameScreen.mapKeyToDigit(key) == 53) {
						if (GameEngine.skipOffered) {
							GameEngine.skipRequested = true;
						}
					}
				}
				break;
			case 5:
				scoreStore.onKey(key, type);
				break;
			case 6:
				if (GameScreen.getAppString(5) != null) {
					ListMenu.onKey(key, type);
				}
				break;
			case 8:
				menuHandler.onKey(key, type);
				break;
			case 9:
				if (type == 3 || type == 0 && GameScreen.mapKeyToDigit(key) == 53) {
					inputFlags |= 1;
				}
				break;
			default:
			}
		}
		// Example: after the presses 1, 2 and 3, the low 12 bits of inputCode hold 0x123, and
		// codes older than eight presses are shifted out.
		if (type == 0) {
			inputCode <<= 4;
			inputCode |= key & 15;
		}
		// Once debugMode is set, key 48 runs menu action 0 from any state.
		if (debugMode && key == 48) {
			onMenuAction(0);
		}
	}
	
	// the last eight key codes, one per nibble, unlock the cheat mode
	private static void checkCheatCode() {
		// Compared once per update. The code is cleared on a match, so it does not fire twice, and
		// after that debugMode blocks it.
		if (inputCode == 1952740964 && !debugMode) {
			inputCode = 0;
			debugMode = true;
			showDialog(GameScreen.readString(283));
		}
	}
	
	/**
	 * Action 2 restarts the boot sequence from stepPhase 0. Action 0 stops the music state and
	 * frame counts and asks the next update to pause. Action 1 passes action 7 to menuHandler.
	 * Action 5 runs menuHandler in state 8 and then returns to screen 2.
	 */
	public final void onMenuAction(int action) {
		if (action == 2) {
			resetFrameClock();
			stepPhase = 0;
			requestState(0);
		} else if (action == 0) {
			if (screenState == 5 || screenState == 6) {
				frameCounter.frameCount = 0;
			}
			commandQueue[0] = 0;
			if (screenState == 1) {
				frameCounter.frameCount = 0;
			}
			if (dialogOpen) {
				frameCounter.frameCount = 0;
			}
			GameEngine.resetEngine();
			pauseRequested = true;
		} else if (action == 1) {
			if (menuHandler != null) {
				menuHandler.requestAction(7);
			}
			resetFrameClock();
		} else if (action == 5) {
			// commandQueue[6] = 1 means a screen follows the handler, and commandQueue[7] = 2
			// names the main menu.
			requestState(8);
			commandQueue[6] = 1;
			commandQueue[7] = 2;
		}
	}
	
	/**
	 * Only a running game without an open dialog moves to pause screen 4; in any other state the
	 * request is dropped.
	 */
	private static final void pauseIfPlaying() {
		if (screenState == 3 && !dialogOpen) {
			requestScreen(4);
		}
	}
	
	/**
	 * Five soft-key labels, one per inner array, read from text ids 262 to 266.
	 */
	public final String[][] getSoftKeys() {
		return new String[][]{{GameScreen.readString(262)}, {GameScreen.readString(263)}, {GameScreen.readString(264)}, {GameScreen.readString(265)}, {GameScreen.readString(266)}};
	}
	
	public final String formatNumber(int n) {
		return new StringBuffer().append("").append(n).toString();
	}
	
	/**
	 * Fills result screen 23 and next-step screen 25 for the mode just played. Modes 3 and 4 also
	 * store their result in score slots 3 and 4, and modes 1 and 2 pick the title from
	 * highScoreAchieved, so checkHighScore must run first.
	 */
	private static final void updateScoreScreen() {
		if (!debugMode) {
			updateScores();
		}

		if (gameMode != 1 && gameMode != 2) {
			// Mode 3 reports whole seconds, so 65400 ms of playTime shows 65. Mode 4 reports
			// scoreOffset + currentLevel + 1.
			if (gameMode == 3) {
				screens[23].setTitle(GameScreen.readString(294), null);
				screens[23].addText(0, 1, GameScreen.fillPlaceholders(GameScreen.readString(295), new String[]{new StringBuffer().append("").append(playTime / 1000).toString()}), null, -1);
				scoreStore.save(3, new int[]{playTime / 1000}, null);
			} else if (gameMode == 4) {
				screens[23].setTitle(GameScreen.readString(296), null);
				screens[23].addText(0, 1, GameScreen.fillPlaceholders(GameScreen.readString(297), new String[]{new StringBuffer().append("").append(scoreOffset + GameEngine.currentLevel + 1).toString()}), null, -1);
				scoreStore.save(4, new int[]{scoreOffset + GameEngine.currentLevel + 1}, null);
			}
		} else {
			if (highScoreAchieved) {
				screens[23].setTitle(GameScreen.readString(247), null);
			} else {
				screens[23].setTitle(GameScreen.readString(246), null);
			}

			screens[23].addText(0, 1, "", null, -1);
		}
		screens[23].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (gameMode != 4 && gameMode != 3) {
			screens[25].setLayout(0, 2, 0);
			screens[25].setTitle(GameScreen.readString(211), null);
			if (gameMode == 2) {
				// Each call takes one continue in mode 2, and the button shows what remains, so a
				// run started with 4 shows 3 on its first result.
				--continueCount;
				screens[25].addButton(0, 0, GameScreen.fillPlaceholders(GameScreen.readString(212), new String[]{new StringBuffer().append("").append(continueCount).toString()}), buttonLabels[1], 211);
			} else {
				screens[25].addButton(0, 0, GameScreen.readString(214), buttonLabels[1], 211);
			}

			// Button 211 continues and button 210 saves and returns to the menu; only the text of
			// the second button changes in trial mode.
			if (isTrialMode) {
				screens[25].addButton(1, 0, GameScreen.readString(216), buttonLabels[6], 210);
			} else {
				screens[25].addButton(1, 0, GameScreen.readString(215), buttonLabels[6], 210);
			}

			screens[25].setSoftKey(0, 0);
		} else {
			// Modes 3 and 4 get a text screen with soft keys 2 and 7 instead. In handleSoftKey, 2
			// continues the game and 7 saves and returns to the menu.
			screens[25].setLayout(1, 2, 1);
			screens[25].setTitle(gameMode == 4 ? GameScreen.readString(196) : GameScreen.readString(195), null);
			screens[25].addText(0, 1, GameScreen.readString(213), null, -1);
			screens[25].setSoftKey(2, 0);
			screens[25].setSoftKey(7, 1);
		}
		screens[25].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		// Records the values that a later continue in mode 1 restores: score and lives carry over
		// after a cleared round (roundEnded), while a lost game restarts from 0 points and 5
		// lives. Mode 2 always resets its retry values.
		if (gameMode == 1) {
			if (roundEnded) {
				levelScore = GameEngine.totalScore;
				levelLives = GameEngine.livesLeft;
				return;
			}
			levelScore = 0;
			levelLives = 5;
			return;
		}
		if (gameMode == 2) {
			stageScore = 0;
			stageLives = 5;
		}
	}
	
	public static void setOverlayTimer(int ms) {
		overlayTimer = ms;
	}
	
	/**
	 * Each update runs the step for the current progress value and then advances commandQueue[1],
	 * capped at 100. In phase 0, for example, progress 0 does nothing, 20 loads resources, 40
	 * prepares sound and saved data, 60 sets up Effects, 80 builds menus and 100 leaves the state.
	 * The cap would repeat the last step, but the state request it makes is applied before the
	 * next stepIntro, so it runs once.
	 */
	private static void stepIntro() {
		int cmd = commandQueue[1];
		switch(stepPhase) {
		case 0:
			if (cmd != 0) {
				// Resources, settings and items have to be loaded at 20, before buildMenus at 80
				// uses titleImage and the button icons. loadGameState at 40 likewise follows
				// loadSettings and comes before any screen reads saved progress.
				if (cmd == 20) {
					loadImages();
					loadSettings();
					initResources();
					registerItems();
					GameEngine.initEngine();
					GameEngine.startNewGame();
				} else if (cmd == 40) {
					registerSounds();
					createDialog();
					loadGameState();
				} else if (cmd == 60) {
					Effects.initialize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
				} else if (cmd == 80) {
					buildMenus();
					buildMainScreens();
				} else if (cmd == 100) {
					// The later request wins. Either way the boot ends at screen 1: directly, or
					// through menuHandler in state 8 when requestAction(2) returns true. In that
					// case bootOffer makes update rebuild the main screens once the handler is
					// done.
					requestScreen(2);
					if (menuHandler.requestAction(2)) {
						commandQueue[7] = 1;
						commandQueue[6] = 1;
						requestState(8);
						bootOffer = true;
					} else {
						requestScreen(1);
					}
					inputFlags = 0;
				}
			}
			commandQueue[1] = Math.min(100, commandQueue[1] + 20);
			break;
		case 3:
			break;
		case 2:
			if (cmd != 0) {
				// Progress 20, 60 and 80 load the stage sprites 0, 2 and 3 (cmd / 20 - 1). 40 is skipped
				// on purpose.
				if (cmd > 0 && cmd <= 80) {
					if (cmd != 40) {
						Effects.loadStageSprites(cmd / 20 - 1);
					}
				} else if (cmd == 100) {
					gameLoaded = true;
					requestState(3);
				}
			}
			commandQueue[1] = Math.min(100, commandQueue[1] + 20);
			break;
		case 4:
			// The intro load steps by 10, so it takes ten updates. Progress 40 builds the tunnel
			// and band tables that paintSky needs, and 100 starts intro state 9 with item 14
			// selected.
			if (cmd != 20) {
				if (cmd == 40) {
					initTunnel();
				} else if (cmd == 60) {
					Effects.loadStageSprites(1);
				} else if (cmd == 100) {
					requestState(9);
					inputFlags = 0;
					GameScreen.clearSelection();
					GameScreen.selectItem(14, 0);
					if (commandQueue[0] == 1) {
						GameScreen.playMusic(65549, 1);
					}
				}
			}
			commandQueue[1] = Math.min(100, commandQueue[1] + 10);
			break;
		case 5:
			// The save sequence steps by 25: game state at 25, settings at 50, scores at 75, then
			// back to the main menu, through the transition if settings are still marked as
			// changed.
			if (cmd == 25) {
				saveGameState();
			} else if (cmd == 50) {
				saveSettings();
			} else if (cmd == 75) {
				updateScores();
			} else if (cmd == 100) {
				if (commandQueue[3] == 1) {
					queueScreen(1, 2);
				} else {
					requestScreen(2);
				}
			}
			commandQueue[1] = Math.min(100, commandQueue[1] + 25);
		}
	}
	
	/**
	 * Compares the final score with the best stored in score slot 2 (mode 1) or slot 1 (mode 2)
	 * before saving it there, so the flag means the stored best was beaten. Example: a stored 5000
	 * and a final 5200 set it.
	 */
	private static final void checkHighScore() {
		if (!debugMode) {
			if (gameMode == 1) {
				if (GameEngine.totalScore > scoreStore.read(2, 1)[0]) {
					highScoreAchieved = true;
				} else {
					highScoreAchieved = false;
				}
				scoreStore.save(2, new int[]{GameEngine.totalScore}, null);
			} else if (gameMode == 2) {
				int best = scoreStore.read(1, 1)[0];
				if (GameEngine.totalScore > best) {
					highScoreAchieved = true;
				} else {
					highScoreAchieved = false;
				}
				scoreStore.save(1, new int[]{GameEngine.totalScore}, null);
			}
		}

	}
	
	/**
	 * Accepts at most one frame per 25 ms; earlier calls return after the event pump and pause
	 * checks. elapsed is measured from the last accepted frame, so it is at least 25. The order
	 * matters: pending state first, then the pending screen (which needs state 1), then the cheat
	 * check, then the work of the state.
	 */
	public final void update(int delta) {
		if (screenState != 3) {
			GameMidlet.pumpEvents();
		}

		if (pauseRequested && screenState != 0 && !inMenuBackground) {
			pauseIfPlaying();
			pauseRequested = false;
		}

		now = System.currentTimeMillis();
		int elapsed;
		if ((elapsed = (int)(now - lastFrameMillis)) < 25) {
			return;
		}

		lastFrameMillis = now;
		// Draws one random number per accepted frame, so the engine's random sequence also
		// advances with time spent in menus.
		GameEngine.random.nextInt();
		// An open dialog freezes every timer and state change; only the dialog is ticked.
		if (dialogOpen) {
			dialogPanel.tick(elapsed);
			return;
		}

		overlayTimer -= elapsed;
		frameTime += elapsed;
		processPendingState();
		applyScreenChange();
		checkCheatCode();
		switch(screenState) {
		case 0:
			stepIntro();
			return;
		case 1:
			tickScreen();
			if (currentScreenIndex == 24) {
				tickBanner(elapsed);
			}

			if (currentScreenIndex == 2) {
				titleBanner.update(elapsed);
			}
			// Screens 16 and 29 also tick header panel 30 and title panel 31, and screen 29 ticks
			// the shared description panel 16 too.
			if (currentScreenIndex != 16 && currentScreenIndex != 29) {
				break;
			}
			screens[30].tick(elapsed);
			screens[31].tick(elapsed);
			if (currentScreenIndex == 29) {
				screens[16].tick(elapsed);
				return;
			}
			break;
		case 2:
		case 10:
		case 11:
			tickMenuLoad(screenState);
			return;
		case 3:
			// The engine step is capped at 50 ms, so one slow frame cannot move the game by a
			// large jump. Nothing advances while the countdown runs or a dialog is open.
			totalTime += elapsed;
			if (overlayTimer <= 0 && !dialogOpen) {
				if (gameMode == 3) {
					playTime += elapsed;
				}

				GameEngine.tick(Math.min(elapsed, 50));
				if (GameEngine.skipRequested && GameEngine.state == 4) {
					GameEngine.skipRequested = false;
					GameScreen.clearSelection();
					GameScreen.selectItem(9, 0);
				}
			}

			// resetPending marks the end of a level. In mode 2 each stage gives 1000 points and
			// loads the next stage, and 61 stages finish the run. In modes 1, 3 and 4 the level
			// base moves on by levelsPerRound, and when the engine is in state 1 the round result
			// screen 24 follows.
			if (GameEngine.resetPending) {
				if (gameMode != 1 && gameMode != 3 && gameMode != 4) {
					++levelsPlayed;
					GameEngine.stagesCleared++;
					GameEngine.addScore(1000);
					if (levelsPlayed < 61) {
						requestState(3);
					} else {
						GameEngine.levelFinished = true;
					}
				} else {
					roundLevelBase += levelsPerRound;
					if (GameEngine.state == 1) {
						savedLevelBase = roundLevelBase;
						if (bestLevel < roundLevelBase) {
							bestLevel = roundLevelBase;
						}

						roundEnded = true;
						// The score gained this round is the engine score minus what was already
						// counted into rank progress; screen 24 animates it into the bar.
						pendingScoreGain = GameEngine.getScore() - totalScore;
						updateScoreScreen();
						resetScores();
						requestScreen(24);
						GameEngine.skipOffered = true;
						GameEngine.skipRequested = false;
					} else {
						GameEngine.resetPending = false;
					}
				}
			}

			// A finished game shows result screen 23. In mode 1, runStartLevel is set to the
			// current base so that achievement types 1 to 3 count from here next time.
			if (GameEngine.levelFinished) {
				menuHandler.requestAction(5);
				roundEnded = false;
				pendingScoreGain = GameEngine.getScore() - totalScore;
				if (gameMode == 1) {
					runStartLevel = roundLevelBase;
				}

				checkHighScore();
				updateScoreScreen();
				requestScreen(23);
				return;
			}
			break;
		case 4:
			return;
		case 5:
			// scoreStore returns 1 when it is done, and the menu is shown without clearing its
			// selection.
			if (scoreStore.tick(elapsed) == 1) {
				requestScreenWith(2, false);
				return;
			}
			break;
		case 6:
			if (GameScreen.getAppString(5) != null && ListMenu.tick(elapsed) != 0) {
				requestScreenWith(2, false);
				return;
			}
			break;
		case 7:
			tickTransition();
			return;
		// A nonzero result means menuHandler is done, and 4 marks trial mode. The stored
		// destination is then applied, commandQueue[6] being 1 for a screen in commandQueue[7] and
		// any other value a state, and both slots are cleared to -1.
		case 8: {
			int action;
			if ((action = menuHandler.tick(elapsed)) != 0) {
				isTrialMode = action == 4;
				if (bootOffer) {
					buildMainScreens();
				}

				bootOffer = false;
				if (commandQueue[6] == 1) {
					requestScreen(commandQueue[7]);
				} else {
					requestState(commandQueue[6]);
				}

				commandQueue[7] = -1;
				commandQueue[6] = -1;
			}
			break;
		}
		case 9:
			tickEffects(elapsed);
			return;
		default:
		}
	}
	
	/**
	 * Called after state changes, dialogs and menu actions so that time spent loading or waiting
	 * does not reach the next update as elapsed time.
	 */
	public static final void resetFrameClock() {
		GameMidlet.getInstance().flushFrame();
		lastFrameMillis = System.currentTimeMillis();
	}
	
	private static final void requestState(int state) {
		pendingState = state;
	}
	
	private static final void requestScreen(int screen) {
		requestScreenWith(screen, true);
	}
	
	/**
	 * Sets state 1 and the screen to show. With fade set, the target panel's selection is cleared
	 * first; handleSoftKey's back navigation and the returns from scoreStore and ListMenu pass
	 * false and keep it.
	 */
	private static final void requestScreenWith(int screen, boolean fade) {
		pendingState = 1;
		nextScreen = screen;
		if (nextScreen != -1 && fade && screens != null && screens[nextScreen] != null) {
			screens[nextScreen].clearSelection();
		}
	}
	
	/**
	 * Runs only in state 1, after processPendingState. Menu locks are refreshed before the panel
	 * is activated, and some screens rebuild their content on entry: 11 the item page, 15 the
	 * statistics, 16 and 29 achievement details, 17 the rank for the current score, 20 the
	 * difficulty list, 24 the rank to animate, 28 the retry texts.
	 */
	private static final void applyScreenChange() {
		if (nextScreen != -1 && screenState == 1) {
			updateMenuLocks();
			currentScreenIndex = nextScreen;
			screens[currentScreenIndex].activate();
			nextScreen = -1;
			switch (currentScreenIndex) {
			case 4:
			case 5:
				menuHandler.requestAction(6);
				if (hintsOn) {
					screens[currentScreenIndex].setSelected(7, 1);
				} else {
					screens[currentScreenIndex].setSelected(7, 0);
				}
				break;
			case 11:
				showItemPage();
				break;
			case 15:
				updateStatsScreen();
				break;
			case 16:
				showAchievementDetail(selectedAchievement);
				break;
			case 17:
				rankIndex = rankForScore(GameEngine.getScore());
				screens[17].setTitle(GameScreen.readString(rankNameIds[rankIndex]), null);
				screens[17].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
				break;
			case 20:
				buildDifficultyMenu();
				updateMenuLocks();
				break;
			case 24:
				barRank = rankForScore(totalScore);
				showTutorial(16);
				break;
			case 28:
				updateRetryMenu();
				break;
			case 29:
				// Screen 29 presents the next newly unlocked achievement and marks it as presented
				// (state 2), so the following visit finds the one after it.
				newAchievement = nextUnlocked(newAchievement);
				achievementState[newAchievement] = 2;
				showAchievementDetail(newAchievement);
				showTutorial(25);
			}

			// Music rule: screens 0 and 1 leave the music as it is, the pause, options, reset and
			// quit screens (4, 5, 6, 18, 35) stop it and re-arm menu music, and every other screen
			// starts the looping menu music once when it is armed (state 1 becomes 2).
			if (currentScreenIndex != 1 && currentScreenIndex != 0) {
				if (currentScreenIndex != 4 && currentScreenIndex != 5 && currentScreenIndex != 6 && currentScreenIndex != 18 && currentScreenIndex != 35) {
					if (commandQueue[0] == 1) {
						GameScreen.playMusic(65549, -1);
						commandQueue[0] = 2;
					}
				} else {
					GameScreen.resetMusic();
					commandQueue[0] = 1;
				}
			}
		}
	}
	
	/**
	 * Prepares the requested state, then makes it current, runs the garbage collector and restarts
	 * the frame clock so that the work done here does not count as play time. Several cases fall
	 * through on purpose so that they share the resets below them.
	 */
	private static final void processPendingState() {
		switch(pendingState) {
		case -1:
			return;
		case 3:
			if (gameLoaded) {
				if (resuming) {
					setOverlayTimer(3000);
					GameEngine.resetEngine();
				}

				roundEnded = false;
				GameScreen.clearSelection();
				commandQueue[0] = 1;
				if (resuming) {
					GameScreen.playMusic(GameEngine.gameMusic, -1);
				} else {
					GameScreen.resetMusic();
				}

				// A new stage in mode 2 loads stage levelsPlayed and records its starting lives
				// and score for retry command 214. A resume skips this and keeps the stage in
				// progress.
				if (gameMode == 2 && !resuming) {
					GameEngine.setStage(levelsPlayed);
					GameEngine.setScreenSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					stageLives = GameEngine.livesLeft;
					stageScore = GameEngine.totalScore;
				}

				GameScreen.selectItem(9, 0);
				if (GameEngine.skipOffered && gameMode != 2) {
					GameScreen.selectItem(14, 0);
				}

				resuming = false;
				break;
			}
			// the game is not ready yet: run the loading steps first
			stepPhase = 2;
			pendingState = 0;
		// Fall-through chain: states 2, 10 and 11 reset their idle timer and keys; with state 0
		// they also zero the progress and clear the selection; with state 8 they all stop the
		// music and re-arm menu music.
		case 2:
		case 10:
		case 11:
			idleTime = 0;
			inputFlags = 0;
		case 0:
			commandQueue[1] = 0;
			GameScreen.clearSelection();
		case 8:
			GameScreen.resetMusic();
			commandQueue[0] = 1;
			break;
		// Leaving play for a menu screen saves the game and uploads scores, so a pause also stores
		// progress.
		case 1:
			if (screenState == 3) {
				saveGameState();
				updateScores();
			}
			break;
		case 5:
			GameScreen.resetMusic();
			commandQueue[0] = 1;
			GameScreen.clearSelection();
			scoreStore.reset(0);
			break;
		case 6:
			if (GameScreen.getAppString(5) != null) {
				GameScreen.resetMusic();
				commandQueue[0] = 1;
				GameScreen.clearSelection();
				openListMenu();
			}
			break;
		default:
		}
		// After case 3 has redirected to loading, pendingState is 0 here, so the game-load steps
		// run in state 0 and stepIntro asks for state 3 again once gameLoaded is set.
		screenState = pendingState;
		pendingState = -1;
		System.gc();
		resetFrameClock();
	}
	
	/**
	 * All four difficulties set levelsPerRound to 5. Other values leave it unchanged.
	 */
	private static final void applyDifficulty() {
		switch(difficulty) {
		case 1:
			levelsPerRound = 5;
			return;
		case 2:
			levelsPerRound = 5;
			return;
		case 3:
			levelsPerRound = 5;
			return;
		case 4:
			levelsPerRound = 5;
			break;
		default:
		}
	}
	
	/**
	 * Command codes from panels: 1 to 35 open that screen, 100 to 111 are menu and option actions,
	 * 200 to 203 pick a mode, 204 to 208 a difficulty, and 210 to 214 are result and retry
	 * actions. Several blocks can match one code, and they run in order.
	 */
	private static final void handleCommand(int command) {
		if (command > 0 && command < 36) {
			requestScreen(command);
		}

		if (command == 103) {
			requestState(5);
		}

		// The list-menu state exists only when app string 5 is set; otherwise command 104 does
		// nothing.
		if (GameScreen.getAppString(5) != null && command == 104) {
			requestState(6);
		}

		if (command == 212) {
			commandQueue[6] = 1;
			commandQueue[7] = 2;
			menuHandler.requestAction(4);
			requestState(8);
		}

		// Commands 106, 110 and 111 read the toggles in rows 4, 6 and 7 of the current options
		// panel. Each marks settings as changed (commandQueue[3]), so leaving the options screens
		// goes through the transition that saves them.
		if (command == 106) {
			GameScreen.setSoundModeValue(screens[currentScreenIndex].getSoundValue(4));
			GameScreen.playMusic(65548, 1);
			commandQueue[3] = 1;
			refreshSoundButtons();
		}

		if (command == 110) {
			GameScreen.setVibrateEnabled(screens[currentScreenIndex].getSoundValue(6) == 1);
			commandQueue[3] = 1;
			GameScreen.vibrate(100);
			refreshSoundButtons();
		}

		// Turning hints on or off also clears every tutorial flag, so all tutorials can be shown
		// again.
		if (command == 111) {
			hintsOn = screens[currentScreenIndex].getSoundValue(7) == 1;

			for (int i = 0; i < tutorialCount; ++i) {
				tutorialShown[i] = false;
			}

			commandQueue[3] = 1;
			refreshSoundButtons();
		}

		if (command == 201 || command == 200 || command == 202 || command == 202 || command == 203) {
			if (command == 201) {
				gameMode = 2;
				startStages(false);
			} else if (command == 200) {
				gameMode = 1;
			} else if (command == 202) {
				gameMode = 3;
			} else if (command == 203) {
				gameMode = 4;
			}

			GameEngine.setScreenSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			GameEngine.prepareLevel();
			// The first game in mode 1 or 2 shows hint screen 19, whose soft keys set hintsOn and
			// then start the game. Later, mode 1 asks for a difficulty unless this is its first
			// run or trial mode, and modes 3 and 4 always ask.
			if (firstTime && (gameMode == 1 || gameMode == 2)) {
				requestScreen(19);
			} else if (gameMode == 1) {
				if (isTrialMode) {
					firstRunFlag = true;
				}

				if (firstRunFlag || isTrialMode) {
					startRound(true);
				} else {
					requestScreen(20);
				}
			} else if (gameMode == 3 || gameMode == 4) {
				requestScreen(20);
			}
			// When menuHandler.requestAction(3) returns true, the destination just chosen is kept
			// in commandQueue[6] and [7] and state 8 runs first; update resumes the destination
			// when the handler finishes.
			if (menuHandler.requestAction(3)) {
				if (pendingState == 1) {
					commandQueue[7] = nextScreen;
				}
				commandQueue[6] = pendingState;
				requestState(8);
			}
		}

		// Command 204 continues mode 1 with defaultDifficulty from the saved score, lives and
		// level base, and 205 to 208 pick difficulties 1 to 4. A new difficulty in mode 1 starts
		// fresh when no saved lives remain; otherwise screen 21 offers soft key 2 to start fresh
		// and 7 to restore previousDifficulty.
		if (command >= 204 && command <= 208) {
			boolean roundFlag = false;
			previousDifficulty = difficulty;
			switch (command - 204) {
			case 0:
				roundFlag = true;
				difficulty = defaultDifficulty;
				break;
			case 1:
				difficulty = 1;
				break;
			case 2:
				difficulty = 2;
				break;
			case 3:
				difficulty = 3;
				break;
			case 4:
				difficulty = 4;
			}
			if (gameMode == 1) {
				if (roundFlag) {
					GameEngine.totalScore = levelScore;
					GameEngine.livesLeft = levelLives;
					roundLevelBase = savedLevelBase;
					startRound(false);
				} else if (levelLives == 0) {
					startRound(true);
				} else {
					requestScreen(21);
				}
			} else if (gameMode == 3) {
				applyDifficulty();
				startChallenge(true);
			} else if (gameMode == 4) {
				applyDifficulty();
				startRandomLevels(true);
			}
		}

		if (command == 210) {
			saveGameState();
			requestScreen(2);
		}

		if (command == 211) {
			continueGame();
		}

		// 213 starts a new stage run with 4 continues, and 214 retries from the lives and score
		// saved when the current stage began; both then load state 3.
		if (command == 213 || command == 214) {
			if (command == 213) {
				levelsPlayed = 0;
				continueCount = 4;
				stageScore = 0;
				stageLives = 5;
				GameEngine.stageNumber++;
			} else {
				GameEngine.livesLeft = stageLives;
				GameEngine.totalScore = stageScore;
			}
			requestState(3);
		}

		// Resuming from pause restarts the countdown in processPendingState. With unsaved settings
		// it goes through transition state 7, which saves them and then enters state 3.
		if (command == 108) {
			menuHandler.requestAction(7);
			resuming = true;
			Effects.resetTimers();
			if (commandQueue[3] == 1) {
				queueScreen(3, -1);
			} else {
				requestState(3);
			}
		}
	}
	
	/**
	 * Returns the band i with scoreThresholds[i] <= score < scoreThresholds[i + 1]. Example: 850
	 * falls in 800 to 1000, so rank 4, and any score of 100000 or more gives 15. A negative score
	 * matches no band and gives Integer.MAX_VALUE.
	 */
	private static final int rankForScore(int score) {
		for (int i = 0; i < scoreThresholds.length; ++i) {
			if (score >= scoreThresholds[i] && score < scoreThresholds[i + 1]) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Soft key 5 goes back to the parent given in parentScreens. From the option screens with
	 * unsaved settings (commandQueue[3] == 1), it first goes through the save transition.
	 */
	private static final void handleSoftKey(int key) {
		if (key == 5) {
			if (currentScreenIndex != 4 && currentScreenIndex != 5 || commandQueue[3] != 1) {
				requestScreenWith(parentScreens[currentScreenIndex], false);
			} else {
				queueScreen(1, parentScreens[currentScreenIndex]);
			}
		}

		// Soft key 13 leaves a paused game: modes 1 and 2 return to the menu at once, while modes
		// 3 and 4 show screen 35 first, where key 2 quits and 7 goes back to pause.
		if (key == 13) {
			if (gameMode != 4 && gameMode != 3) {
				showQuitPrompt();
			} else {
				requestScreen(35);
			}
		}

		switch(currentScreenIndex) {
		// Screen 1 takes a choice on sound. Key 2 turns the sound and play modes on (3) if they
		// were off, and any other key turns both off. Both paths go through the transition, which
		// saves the settings and then enters timed state 2.
		case 1:
			if (key == 2) {
				if (GameScreen.getSoundMode() == 0) {
					GameScreen.setSoundModeValue(3);
				}

				if (GameScreen.getPlayMode() == 0) {
					GameScreen.setPlayMode(3);
				}
				queueScreen(2, -1);
			} else {
				if (GameScreen.getSoundMode() != 0 || GameScreen.getPlayMode() != 0) {
					GameScreen.setSoundModeValue(0);
					GameScreen.setPlayMode(0);
				}
				queueScreen(2, -1);
			}
			refreshSoundButtons();
			break;
		case 2:
			if (key == 6) {
				requestScreen(3);
			}
			break;
		case 3:
			// Key 2 on screen 3 asks the MIDlet to exit; any other key returns to the main menu.
			if (key == 2) {
				GameMidlet.getInstance().exitRequested = true;
			} else {
				requestScreen(2);
			}
			break;
		case 7:
			if (key == 1) {
				requestScreen(5);
			}
			break;
		case 18:
			// Key 2 on screen 18 erases all progress and saves the empty state right away, so the
			// reset survives a restart.
			if (key == 2) {
				resetGame();
				saveGameState();
				requestScreen(5);
			}

			if (key == 7) {
				requestScreen(5);
			}
			break;
		case 19:
			if (key == 2) {
				hintsOn = true;
			}

			if (key == 7) {
				hintsOn = false;
			}

			if (gameMode == 1) {
				startRound(true);
			} else {
				startStages(true);
			}
			firstTime = false;
			break;
		case 21:
			if (key == 2) {
				startRound(true);
			}

			if (key == 7) {
				difficulty = previousDifficulty;
				requestScreen(20);
			}
			break;
		// Result chain after a game: screen 23 leads to 24 (rank animation), then one visit to 29
		// for each new achievement, then 32 when milestones were reached, and then the follow-up
		// screen chosen below.
		case 23:
		case 24:
		case 29:
		case 32:
			if (key == 1) {
				boolean stay = false;
				// Leaving screen 24 adds the points not yet counted, checks every achievement and
				// restarts the new-achievement scan from entry 0.
				if (currentScreenIndex == 24) {
					totalScore += pendingScoreGain;
					unlockAchievements(-1);
					newAchievement = 0;
				}

				if (currentScreenIndex == 23) {
					highScoreAchieved = false;
					requestScreen(24);
					resetScores();
				} else if (currentScreenIndex == 24 || currentScreenIndex == 29) {
					if (nextUnlocked(newAchievement) < achievementTable.length) {
						requestScreen(29);
					} else if (unlockMilestones()) {
						requestScreen(32);
					} else {
						stay = true;
					}
				} else {
					stay = true;
				}

				// At the end of the chain, a finished mode 1 game and modes 3 and 4 go to screen
				// 25. Mode 2 goes to 25 while continues remain below 61 stages; otherwise screen
				// 26 (no continues) or 27 (all 61 stages) follows and the run is reset and saved.
				// A cleared mode 1 round goes straight on.
				if (stay) {
					if (gameMode == 1 && GameEngine.levelFinished || gameMode == 3 || gameMode == 4) {
						requestScreen(25);
						return;
					}
					if (gameMode != 1) {
						if (continueCount > 0 && levelsPlayed < 61) {
							requestScreen(25);
							return;
						} else if (levelsPlayed < 61) {
							requestScreen(26);
						} else {
							requestScreen(27);
						}

						levelsPlayed = 0;
						continueCount = 0;
						saveGameState();
					} else {
						continueGame();
					}
				}
			}
			break;
		case 25:
			if (key == 2) {
				continueGame();
			} else if (key == 7) {
				saveGameState();
				requestScreen(2);
			}
			break;
		case 26:
		case 27:
			if (key == 1) {
				requestScreen(2);
			}
			break;
		case 35:
			if (key == 2) {
				showQuitPrompt();
			}

			if (key == 7) {
				requestScreen(4);
			}
			break;
		default:
		}
	}
	
	/**
	 * Starts the menu music on screens that play it once no screen change is pending. It then
	 * ticks the current panel, whose result gives a kind in [0] (1 for a command, 0 for a soft
	 * key) and a code in [1].
	 */
	private static final void tickScreen() {
		if (screenState == 1 && currentScreenIndex != 1 && currentScreenIndex != 0 && currentScreenIndex != 4 && currentScreenIndex != 5 && currentScreenIndex != 6 && currentScreenIndex != 18 && currentScreenIndex != 35 && nextScreen == -1) {
			if (commandQueue[0] == 1) {
				GameScreen.playMusic(65549, -1);
				commandQueue[0] = 2;
			}
		}

		int[] result;
		if ((result = screens[currentScreenIndex].tick(GameMidlet.getInstance().getElapsed())) != null) {
			if (result[0] == 1) {
				handleCommand(result[1]);
			}

			if (result[0] == 0) {
				handleSoftKey(result[1]);
			}
		}

	}
	
	/**
	 * Leaves a timed screen after 3 s (state 2) or 5 s (states 10 and 11), or at once when a key
	 * was pressed. State 2 frees the splash image and runs the intro load in state 0; the others
	 * return to the main menu.
	 */
	private static final void tickMenuLoad(int screen) {
		idleTime += GameMidlet.getInstance().getElapsed();
		int limit;
		if (screen == 2) {
			limit = 3000;
		} else {
			limit = 5000;
		}

		if (idleTime >= limit || inputFlags != 0) {
			if (screen == 2) {
				images[0] = null;
				stepPhase = 4;
				requestState(0);
			} else {
				requestScreen(2);
			}
		}
	}
	
	/**
	 * Marks a change that should save settings first: state 7 saves them in tickTransition and
	 * then goes to the queued state, or to the queued screen when state is 1.
	 */
	private static final void queueScreen(int state, int screen) {
		commandQueue[4] = state;
		commandQueue[5] = screen;
		commandQueue[1] = 0;
		requestState(7);
	}
	
	/**
	 * The first update in state 7 only marks progress, and the second performs the jump and saves
	 * the settings, so the switch happens one update later.
	 */
	private static final void tickTransition() {
		if (commandQueue[1] == 0) {
			commandQueue[1] = 50;
		} else {
			if (commandQueue[4] == 1) {
				requestScreen(commandQueue[5]);
			} else {
				requestState(commandQueue[4]);
			}
			saveSettings();
		}
	}
	
	/**
	 * Shows the current sound and vibrate settings on the toggles of both the pause panel (4) and
	 * the options panel (5); rows 4 and 6 match buildOptionsMenu.
	 */
	private static final void refreshSoundButtons() {
		int on = GameScreen.getSoundMode() == 0 ? 0 : 1;
		if (screens[5] != null) {
			screens[5].setSelected(4, on);
		}
		screens[4].setSelected(4, on);
		screens[5].setSelected(6, GameScreen.isVibrateEnabled() ? 1 : 0);
		screens[4].setSelected(6, GameScreen.isVibrateEnabled() ? 1 : 0);
	}
	
	/**
	 * Record "s" layout: int sound mode, int vibrate (0 or 1), byte hints, then one byte per
	 * tutorial flag for tutorialCount entries. Writes are enabled only for this call and are then left
	 * disabled in trial mode.
	 */
	private static final void saveSettings() {
		GameScreen.setWritesAllowed(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeInt(GameScreen.getSoundMode());
			out.writeInt(GameScreen.isVibrateEnabled() ? 1 : 0);
			out.writeByte(hintsOn ? 1 : 0);

			for (int i = 0; i < tutorialCount; ++i) {
				out.writeByte(tutorialShown[i] ? 1 : 0);
			}
		} catch (Exception e) {
		}

		GameScreen.writeRecord("s", bytes.toByteArray());
		// Clearing the changed flag here is what keeps handleSoftKey, showQuitPrompt and command
		// 108 from routing through the save transition again.
		commandQueue[3] = 0;
		GameScreen.setWritesAllowed(!isTrialMode);
	}
	
	/**
	 * Defaults of sound mode 3 with vibrate on are set before reading, so a missing record keeps
	 * them, and a short record keeps them for every field it lacks.
	 */
	private static final void loadSettings() {
		byte[] data = GameScreen.readRecord("s");
		GameScreen.setSoundModeValue(3);
		GameScreen.setVibrateEnabled(true);
		if (data != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream in;
				GameScreen.setSoundModeValue((in = new DataInputStream(bytes)).readInt());
				GameScreen.setVibrateEnabled(in.readInt() == 1);
				hintsOn = in.readByte() == 1;

				for (int i = 0; i < tutorialCount; ++i) {
					tutorialShown[i] = in.readByte() == 1;
				}
			} catch (Exception e) {
			}
			commandQueue[2] = 1;
		}

		if (GameScreen.getAppString(7) != null) {
			commandQueue[2] = 1;
		}
	}
	
	/**
	 * Draws the final score centered on result screen 23 in modes 1 and 2. After a new best, the
	 * size pulses around 256 with the sine of frameTime.
	 */
	private static final void paintOverlay(Graphics g) {
		if (gameMode == 2 || gameMode == 1) {
			g.setColor(0);
			int alpha = 256;
			if (highScoreAchieved) {
				alpha = 256 + (GameEngine.sin(frameTime >> 4 & 127) >> 6);
			}

			Effects.drawNumber(g, Effects.digitSprites, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, GameEngine.totalScore, alpha, false, true);
		}
	}
	
	/**
	 * Fills the bar with the percentage of the score inside the shown rank's band. Example: rank 4
	 * covers 800 to 1000, so a score of 900 gives (900 - 800) * 100 / 200 = 50. Scores above the
	 * band show 100 and scores below it 0.
	 */
	private static final void paintRankBar(Graphics g) {
		if (reachedRank >= 0) {
			int screenW = GameScreen.getScreenWidth();
			int screenH = GameScreen.getScreenHeight();
			totalScore = GameEngine.getScore();
			int pct = 100;
			int hi = scoreThresholds[rankIndex + 1];
			int lo = scoreThresholds[rankIndex];
			if (totalScore < hi) {
				if (totalScore >= lo) {
					pct = (totalScore - lo) * 100 / (hi - lo);
				} else {
					pct = 0;
				}
			}

			Effects.drawScoreBar(g, screenW - Effects.getPanelWidth() >> 1, (screenH - Effects.getPanelHeight() * 115 / 100) / 2, pct, 100, rankIndex);
			g.setColor(0);
			int barY = screenH * 80 / 100;
			if (totalScore < 100000) {
				Effects.drawNumber(g, Effects.labelSprite, screenW, screenH / 7, totalScore, 256, false, true);
			} else {
				Effects.drawNumber(g, Effects.digitSprites, screenW, screenH / 7, totalScore, 256, false, true);
			}

			Effects.drawNumber(g, Effects.digitSprites, screenW, barY, scoreThresholds[rankIndex + 1], 256, false, true);
			int midY = GameScreen.getScreenHeight() >> 1;
			leftArrow.paint(g, leftArrow.getWidth(), midY);
			rightArrow.paint(g, GameScreen.getScreenWidth() - rightArrow.getWidth(), midY);
		}
	}
	
	/**
	 * Puts the result animation back to its start so that screen 24 plays it from phase 0.
	 */
	private static final void resetScores() {
		barState = 0;
		barTimer = 0;
		scrollOffset = 0;
	}
	
	// animates the score count-up and the level-up banner on the result screen
	private static final void tickBanner(int elapsed) {
		gainPanel.tick(elapsed);
		// Phases 1, 2 and 6 count barTimer and phases 3 to 5 count phaseDistance, so each timer
		// runs only in the phases that read it.
		switch(barState) {
		case 1:
		case 2:
		case 6:
			barTimer += elapsed;
			break;
		case 3:
		case 4:
		case 5:
			phaseDistance += elapsed;
		}

		switch(barState) {
		// Phase 0 sets the bar from the points already counted. If those alone are past the
		// reached rank, it goes straight to the level-up sequence.
		case 0: {
			barState = 1;
			barWidth = scoreThresholds[reachedRank + 1] - scoreThresholds[reachedRank];
			barFill = totalScore - scoreThresholds[reachedRank];
			barTimer = 0;
			rankPanel.setTitle(GameScreen.readString(rankNameIds[reachedRank]), null);
			rankPanel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			int lvl;
			if ((lvl = rankForScore(totalScore)) > reachedRank) {
				reachedRank = lvl;
				targetScore = scoreThresholds[lvl];
				barState = 3;
			}
			break;
		}
		case 1:
			targetScore = totalScore;
			prevScore = pendingScoreGain;
			barWidth = scoreThresholds[reachedRank + 1] - scoreThresholds[reachedRank];
			barFill = totalScore - scoreThresholds[reachedRank];
			if (barTimer >= 500) {
				barState = 2;
				barTimer = 0;
			}
			break;
		// Counts the gain into the bar over 3000 ms. Example: a gain of 600 at barTimer 1500 gives
		// scrollOffset 300, so 300 is still shown as pending and the total shows 300 more.
		// Crossing a band edge starts the level-up sequence; after 3000 ms the whole gain is added
		// and phase 6 holds the result.
		case 2: {
			scrollOffset = pendingScoreGain * barTimer / 3000;
			prevScore = pendingScoreGain - scrollOffset;
			targetScore = totalScore + scrollOffset;
			int lvl;
			if ((lvl = rankForScore(scrollOffset + totalScore)) > reachedRank) {
				reachedRank = lvl;
				targetScore = scoreThresholds[lvl];
				barState = 3;
			} else if (barTimer >= 3000) {
				barTimer = 0;
				barState = 6;
				totalScore += pendingScoreGain;
				pendingScoreGain = 0;
			}
			if (barState == 6) {
				barWidth = scoreThresholds[reachedRank + 1] - scoreThresholds[reachedRank];
				barFill = totalScore - scoreThresholds[reachedRank];
			} else {
				barWidth = scoreThresholds[reachedRank + 1] - scoreThresholds[reachedRank];
				barFill = totalScore + scrollOffset - scoreThresholds[reachedRank];
			}
			break;
		}
		// The level-up sequence takes 2000 ms with the bar full, 500 ms with the growing number,
		// and 1000 ms sliding to the next bar. It then returns to phase 2 without resetting
		// barTimer, so counting continues where it stopped.
		case 3:
			if (phaseDistance >= 2000) {
				phaseDistance = 0;
				barState = 4;
			}
			break;
		case 4:
			if (phaseDistance >= 500) {
				phaseDistance = 0;
				barState = 5;
			}
			break;
		case 5:
			if (phaseDistance >= 1000) {
				phaseDistance = 0;
				barState = 2;
				++barRank;
				rankPanel.setTitle(GameScreen.readString(rankNameIds[reachedRank]), null);
				rankPanel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			}
			break;
		case 6:
			prevScore = 0;
			targetScore = totalScore;
			barWidth = scoreThresholds[reachedRank + 1] - scoreThresholds[reachedRank];
			barFill = totalScore - scoreThresholds[reachedRank];
		}

		rankPanel.tick(elapsed);
	}
	
	/**
	 * Draws the result animation over a white strip with a margin of one sixteenth of the width on
	 * each side. The bar drawn depends on barState, and below it come the pending gain, the total,
	 * gainPanel and rankPanel.
	 */
	private static final void paintScoreScreen(Graphics g) {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		int alpha = 256;
		frameCounter.fillBackground(g);
		g.setColor(16777215);
		int margin = screenW >> 4;
		g.fillRect(margin, 0, screenW - margin * 2, screenH);
		int centerX = screenW - Effects.getPanelWidth() >> 1;
		int centerY = (screenH - Effects.getPanelHeight() * 125 / 100) / 2;
		switch(barState) {
		case 0:
		case 1:
			Effects.drawScoreBar(g, centerX, centerY, barFill, barWidth, barRank);
			// The size of the pending number shrinks from 768 to 256 during the 500 ms hold; at
			// barTimer 250 it is 512.
			alpha = 768 - 512 * barTimer / 500;
			break;
		case 2:
			Effects.drawScoreBar(g, centerX, centerY, barFill, barWidth, barRank);
			break;
		case 3:
			Effects.drawScoreBar(g, centerX, centerY, 100, 100, barRank);
			break;
		case 4:
			Effects.drawScoreBar(g, centerX, centerY, 100, 100, barRank);
			break;
		case 5:
			// Phase 5 slides the full bar left and brings an empty bar for the next rank in from
			// the right edge; both move the whole screen width in 1000 ms.
			int shift = screenW * phaseDistance / 1000;
			Effects.drawScoreBar(g, centerX - shift, centerY, 100, 100, barRank);
			Effects.drawScoreBar(g, centerX + screenW - shift, centerY, 0, 100, barRank + 1);
			break;
		case 6:
			Effects.drawScoreBar(g, centerX, centerY, barFill, barWidth, barRank);
		}

		g.setColor(0);
		if (prevScore < 0) {
			prevScore = 0;
		}

		if (targetScore < 0) {
			targetScore = 0;
		}

		int textY = screenH * 75 / 100 + 2;
		if (prevScore != 0) {
			Effects.drawNumber(g, Effects.labelSprite, screenW, screenH / 7, prevScore, alpha, false, true);
		}

		Effects.drawNumber(g, Effects.digitSprites, screenW, textY, targetScore, 256, false, true);
		gainPanel.paint(g, 0, textY + Effects.digitSprites.getHeight());
		// In phase 4 the total grows from size 256 to 4256 over 500 ms.
		if (barState == 4) {
			Effects.drawNumber(g, Effects.digitSprites, screenW, screenH * 4 / 5, targetScore, 256 + 4000 * phaseDistance / 500, false, true);
		}

		rankPanel.paint(g, 0, 0);
	}
	
	/**
	 * Draws the current state, then an open dialog on top, and records how long the whole paint
	 * took.
	 */
	public final void paint(Graphics g) {
		frameStartMillis = System.currentTimeMillis();
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		switch(screenState) {
		case 0:
			paintBackground(g);
			break;
		case 1:
			if (currentScreenIndex == 24) {
				paintScoreScreen(g);
			} else if (currentScreenIndex != 16 && currentScreenIndex != 29) {
				if (currentScreenIndex == 11) {
					screens[currentScreenIndex].paint(g, rightArrow.getWidth(), 0);
					int midY = GameScreen.getScreenHeight() >> 1;
					leftArrow.paint(g, leftArrow.getAnchorX(), midY);
					rightArrow.paint(g, GameScreen.getScreenWidth() - rightArrow.getWidth() + rightArrow.getAnchorX(), midY);
				} else {
					screens[currentScreenIndex].paint(g, 0, 0);
				}
			} else {
				// Screens 16 and 29 share one layout: header panel 30, a locked or unlocked badge,
				// title panel 31, the description from panel 16, and the point total out of 1000
				// at the bottom. Browsing screen 16 also shows arrows and puts the total on the
				// left, while 29 puts it on the right.
				screens[30].paint(g, 0, 0);
				int panelY;
				int yPos = (panelY = screens[30].contentY) + headerText.lineHeight() - leftArrow.getHeight() / 2;
				int index = currentScreenIndex == 16 ? selectedAchievement : newAchievement;
				Sprite lb;
				if (achievementState[index] > 0) {
					lb = unlockedBadge;
				} else {
					lb = lockedBadge;
				}

				lb.paint(g, GameScreen.getScreenWidth() / 2, yPos);
				screens[31].paint(g, 2 * leftArrow.getWidth(), panelY);
				int textX;
				int textFlags;
				if (currentScreenIndex == 16) {
					leftArrow.paint(g, leftArrow.getWidth(), yPos);
					rightArrow.paint(g, GameScreen.getScreenWidth() - rightArrow.getWidth(), yPos);
					textX = 8;
					textFlags = 4;
				} else {
					textX = GameScreen.getScreenWidth() - 8;
					textFlags = 8;
				}

				int textY = panelY + (screens[31].contentY - 4);
				screens[16].paint(g, 0, textY);
				headerText.drawText(g, new StringBuffer().append("").append(totalAchievementPoints()).append("/").append(1000).append(GameScreen.readString(285)).toString(), textX, GameScreen.getScreenHeight() - GameScreen.getLineHeight() / 2, 32 | textFlags);
			}

			if (currentScreenIndex == 23) {
				paintOverlay(g);
			}

			if (currentScreenIndex == 17) {
				paintRankBar(g);
			}
			break;
		case 2:
			paintSplash(g);
			break;
		case 3:
			Effects.draw(g, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
			if (showingTimer) {
				showingTimer = false;
			}

			// Countdown digit: 2500 ms left shows 3 at size 756, and at 1999 ms it changes to 2 at
			// size 1255, so each digit shrinks toward 256 during its second.
			if (overlayTimer > 0) {
				showingTimer = true;
				int secs = 1 + overlayTimer / 1000;
				int frac = overlayTimer % 1000;
				g.setColor(16777215);
				Effects.labelSprite.setFrame(secs);
				Effects.drawNumber(g, Effects.labelSprite, screenW >> 1, screenH >> 1, secs, 256 + frac, false, true);
			}
			break;
		case 5:
			scoreStore.paint(g);
			break;
		case 6:
			if (GameScreen.getAppString(5) != null) {
				frameCounter.fillBackground(g);
				ListMenu.paint(g);
			}
			break;
		case 8:
			menuHandler.paint(g);
			break;
		case 9:
			paintSky(g);
			break;
		case 10:
			paintTitle(g);
			break;
		case 11:
			paintLoading(g);
			break;
		default:
		}
		if (dialogOpen) {
			dialogPanel.paint(g, dialogX, dialogY);
		}
		frameEndMillis = System.currentTimeMillis();
		frameDuration = frameEndMillis - frameStartMillis;
	}
	
	/**
	 * Draws the loading bar: a frame half the screen wide and at least 6 px high, filled in
	 * proportion to commandQueue[1]. For 240 by 320 the bar is 120 by 10 at (60, 155), and
	 * progress 60 fills 116 * 60 / 100 = 69 px.
	 */
	public static final void paintBackground(Graphics g) {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		int halfW = screenW >> 1;
		int barH = Math.max(screenH >> 5, 6);
		int x = screenW - halfW >> 1;
		int y = screenH - barH >> 1;
		int bg;
		int fg;
		if (stepPhase == 0 && !inMenuBackground) {
			bg = 16777215;
			fg = 0;
		} else {
			bg = 47851;
			fg = 16777215;
		}

		g.setColor(bg);
		g.fillRect(0, 0, screenW, screenH);
		g.setColor(fg);
		g.fillRect(x, y, halfW, barH);
		g.setColor(bg);
		g.fillRect(x + 1, y + 1, halfW - 2, barH - 2);
		g.setColor(fg);
		g.fillRect(x + 2, y + 2, (halfW - 4) * commandQueue[1] / 100, barH - 4);
	}
	
	/**
	 * Splash for timed state 2, showing the image that loadImages puts in slot 0 until
	 * tickMenuLoad frees it.
	 */
	private static final void paintSplash(Graphics g) {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		g.setColor(16777215);
		g.fillRect(0, 0, screenW, screenH);
		if (images[0] != null) {
			g.drawImage(images[0], screenW >> 1, screenH >> 1, 3);
		}
	}
	
	private static final void paintLoading(Graphics g) {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		g.setColor(16777215);
		g.fillRect(0, 0, screenW, screenH);
		if (images[2] != null) {
			g.drawImage(images[2], screenW >> 1, screenH >> 1, 3);
		}
	}
	
	private static final void paintTitle(Graphics g) {
		screens[34].paint(g, 0, 0);
	}
	
	/**
	 * Registers items 0 to 14 with GameScreen, each with a text id and a last argument from 0 to
	 * 4; only item 9 also has an image.
	 */
	private static final void registerItems() {
		GameScreen.registerItem(0, 311, null, 0);
		GameScreen.registerItem(1, 310, null, 0);
		GameScreen.registerItem(2, 312, null, 0);
		GameScreen.registerItem(3, 313, null, 1);
		GameScreen.registerItem(4, 314, null, 1);
		GameScreen.registerItem(5, 315, null, 2);
		GameScreen.registerItem(6, 316, null, 3);
		GameScreen.registerItem(7, 317, null, 2);
		GameScreen.registerItem(8, 318, null, 4);
		GameScreen.registerItem(9, 319, GameScreen.loadImage(65539), 2);
		GameScreen.registerItem(10, 320, null, 2);
		GameScreen.registerItem(11, 321, null, 2);
		GameScreen.registerItem(12, 323, null, 0);
		GameScreen.registerItem(13, 298, null, 2);
		GameScreen.registerItem(14, 324, null, 0);
	}
	
	/**
	 * Only slot 0 is loaded here, with the splash image shown in state 2.
	 */
	private static final void loadImages() {
		images = new Image[imageSlots];
		images[0] = GameScreen.loadImage(65536);
	}
	
	/**
	 * Prefetches the menu music and every engine jingle, so the first time they play they do not
	 * stall a frame.
	 */
	private static final void registerSounds() {
		GameScreen.prefetchPlayer(65549);
		for (int i = 0; i < GameEngine.jingles.length; ++i) {
			GameScreen.prefetchPlayer(GameEngine.jingles[i]);
		}
	}
	
	/**
	 * Loads shared sprites and the two text renderers. The panel labels and fonts are set as
	 * frameCounter statics, so every panel built later uses them, and buildMenus needs titleImage
	 * from here.
	 */
	private static final void initResources() {
		try {
			Sprite.preload();
		} catch (Exception e) {}
		titleBanner = new Sprite(Sprite.load(new int[]{131391}), true);
		titleImage = GameScreen.loadImage(65537);
		frameCounter.labelA = new Sprite(Sprite.load(new int[]{196627}), false);
		frameCounter.labelB = new Sprite(Sprite.load(new int[]{196626}), false);
		frameCounter.labelC = new Sprite(Sprite.load(new int[]{196623}), false);
		frameCounter.labelD = new Sprite(Sprite.load(new int[]{196625}), false);
		frameCounter.labelE = new Sprite(Sprite.load(new int[]{327699}), false);
		frameCounter.labelF = new Sprite(Sprite.load(new int[]{327701}), false);
		buttonLabels = new Sprite[buttonLabelIds.length];

		// Each icon has three frames: its own id twice, then the id at index 5.
		for (int i = 0; i < buttonLabelIds.length; ++i) {
			buttonLabels[i] = new Sprite(Sprite.load(new int[]{buttonLabelIds[i], buttonLabelIds[i], buttonLabelIds[5]}), false);
		}

		lockedBadge = new Sprite(Sprite.load(new int[]{327709}), true);
		unlockedBadge = new Sprite(Sprite.load(new int[]{327711}), true);

		try {
			DataInputStream headerStream = GameScreen.openStream(65554);
			headerText = new TextRenderer(GameScreen.loadImage(65541), headerStream, defaultFont, 0, 16777215);
			DataInputStream footerStream = GameScreen.openStream(65555);
			footerText = new TextRenderer(GameScreen.loadImage(65542), footerStream, defaultFont, 0, -1);
		} catch (IOException e) {
		}

		frameCounter.setFonts(headerText, footerText);
		GameScreen.setRenderer(headerText);
	}
	
	/**
	 * Row 0 retries the current stage (214) and shows the continues left; row 1 starts a new run
	 * (213).
	 */
	private static final void updateRetryMenu() {
		screens[28].addButton(0, 0, GameScreen.fillPlaceholders(GameScreen.readString(212), new String[]{new StringBuffer().append("").append(continueCount).toString()}), buttonLabels[11], 214);
		screens[28].addButton(1, 0, GameScreen.readString(254), buttonLabels[11], 213);
		screens[28].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}
	
	/**
	 * Rebuilt on every entry to screen 20. Row 0, continuing with the last difficulty (204),
	 * appears only in mode 1 with saved lives; rows 2 to 4 are then enabled or disabled by
	 * updateMenuLocks.
	 */
	private static final void buildDifficultyMenu() {
		screens[20].setLayout(0, 5, 0);
		screens[20].setTitle(GameScreen.readString(200), null);
		if (gameMode == 1 && levelLives > 0) {
			screens[20].addButton(0, 0, GameScreen.readString(201), buttonLabels[1], 204);
		}
		screens[20].addButton(1, 0, GameScreen.readString(202), buttonLabels[11], 205);
		screens[20].addButton(2, 0, GameScreen.readString(203), buttonLabels[11], 206);
		screens[20].addButton(3, 0, GameScreen.readString(204), buttonLabels[11], 207);
		screens[20].addButton(4, 0, GameScreen.readString(205), buttonLabels[11], 208);
		screens[20].setSoftKey(0, 0);
		screens[20].setSoftKey(5, 1);
		screens[20].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}
	
	/**
	 * Builds every main panel and links each one to its parent for back navigation. Statistics 15,
	 * achievements 16 and ranks 17 go back to 14, the help pages 9 to 12 and 33 to 8, and most
	 * others to main menu 2. It also fetches menuHandler and creates scoreStore when needed.
	 */
	private static final void buildMainScreens() {
		menuHandler = GameScreen.getSharedHelper();
		isTrialMode = menuHandler.getMode() == 4;
		if (screenState != 5 && scoreStore == null) {
			scoreStore = GameScreen.createHelper();
		}
		leftArrow = new Sprite(Sprite.load(new int[]{131075}), true);
		rightArrow = new Sprite(Sprite.load(new int[]{65582}), true);
		screens[2] = new frameCounter();
		screens[2].setLayout(0, 13, 0);
		screens[2].setHeader(null, titleBanner, 1);
		screens[2].setSoftKey(0, 0);
		screens[2].setSoftKey(6, 1);
		// menuHandler's title entry goes first (row 0) or last (row 12) depending on its title
		// kind, and only when it has a title. Both run command 212.
		String text;
		if (menuHandler.getTitleKind() == 0 && (text = menuHandler.getTitle()) != null)
			screens[2].addButton(0, 0, text, buttonLabels[2], 212);
		screens[2].addButton(1, 0, GameScreen.readString(193), buttonLabels[11], 200);
		screens[2].addButton(2, 0, GameScreen.readString(194), buttonLabels[22], 201);
		screens[2].addButton(3, 0, GameScreen.readString(195), buttonLabels[23], 202);
		screens[2].addButton(4, 0, GameScreen.readString(196), buttonLabels[24], 203);
		screens[2].addButton(5, 0, GameScreen.readString(236), buttonLabels[20], 14);
		if (GameScreen.getAppString(3) != null) {
			screens[2].addButton(6, 0, GameScreen.readString(331), buttonLabels[7], 103);
		} else {
			screens[2].addButton(6, 0, GameScreen.readString(192), buttonLabels[7], 103);
		}
		screens[2].addButton(7, 0, GameScreen.readString(219), buttonLabels[14], 5);
		if (GameScreen.getAppString(5) != null) {
			screens[2].addButton(8, 0, GameScreen.readString(330), buttonLabels[2], 104);
		}
		screens[2].addButton(10, 0, GameScreen.readString(225), buttonLabels[3], 8);
		screens[2].addButton(11, 0, GameScreen.readString(240), buttonLabels[0], 13);
		String text1;
		if (menuHandler.getTitleKind() == 1 && (text1 = menuHandler.getTitle()) != null)
			screens[2].addButton(12, 0, text1, buttonLabels[2], 212);
		screens[2].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[23] = new frameCounter();
		parentScreens[23] = 2;
		screens[23].setLayout(1, 1, 0);
		screens[23].addText(0, 1, "", null, -1);
		screens[23].setSoftKey(1, 0);
		screens[23].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[24] = new frameCounter();
		parentScreens[24] = 2;
		screens[24].setLayout(1, 1, 0);
		screens[24].setTitle(GameScreen.readString(209), null);
		screens[24].addText(0, 1, "", null, -1);
		screens[24].setSoftKey(1, 0);
		screens[24].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		gainPanel = new frameCounter();
		gainPanel.setLayout(0, 1, 0);
		gainPanel.background = frameCounter.defaultBackground;
		gainPanel.setTitle(GameScreen.readString(210), null);
		gainPanel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		rankPanel = new frameCounter();
		rankPanel.setLayout(1, 1, 0);
		rankPanel.background = frameCounter.defaultBackground;
		screens[25] = new frameCounter();
		parentScreens[25] = 2;
		screens[25].setLayout(1, 2, 1);
		screens[29] = new frameCounter();
		screens[29].setLayout(1, 1, 1);
		screens[29].addText(0, 1, "", null, -1);
		screens[29].setSoftKey(1, 0);
		screens[29].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[20] = new frameCounter();
		parentScreens[20] = 2;
		buildDifficultyMenu();
		screens[21] = new frameCounter();
		parentScreens[21] = 2;
		screens[21].setLayout(1, 1, 0);
		screens[21].setTitle(GameScreen.readString(206), null);
		screens[21].addText(0, 1, GameScreen.readString(207), null, -1);
		screens[21].setSoftKey(2, 0);
		screens[21].setSoftKey(7, 1);
		screens[21].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[19] = new frameCounter();
		parentScreens[19] = 2;
		screens[19].setLayout(1, 1, 0);
		screens[19].setTitle(GameScreen.readString(198), null);
		screens[19].addText(0, 1, GameScreen.readString(199), null, -1);
		screens[19].setSoftKey(2, 0);
		screens[19].setSoftKey(7, 1);
		screens[19].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[14] = new frameCounter();
		parentScreens[14] = 2;
		screens[14].setLayout(0, 3, 0);
		screens[14].setTitle(GameScreen.readString(236), null);
		screens[14].addButton(0, 0, GameScreen.readString(237), buttonLabels[20], 15);
		screens[14].addButton(1, 0, GameScreen.readString(238), buttonLabels[25], 16);
		screens[14].addButton(2, 0, GameScreen.readString(239), buttonLabels[26], 17);
		screens[14].setSoftKey(0, 0);
		screens[14].setSoftKey(5, 1);
		screens[14].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[15] = new frameCounter();
		parentScreens[15] = 14;
		screens[15].setLayout(1, 15, 0);
		screens[15].setTitle(GameScreen.readString(237), null);
		screens[15].addText(0, 1, "", null, -1);
		screens[15].setSoftKey(5, 1);
		screens[15].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[30] = new frameCounter();
		screens[30].setLayout(1, 1, 1);
		screens[30].setTitle(GameScreen.readString(238), null);
		screens[30].addText(0, 1, "", null, -1);
		screens[30].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 6);
		screens[31] = new frameCounter();
		screens[31].setLayout(0, 1, 1);
		screens[31].background = frameCounter.defaultBackground;
		screens[16] = new frameCounter();
		parentScreens[16] = 14;
		screens[16].setLayout(1, 1, 1);
		screens[16].addText(0, 1, "", null, -1);
		screens[16].background = frameCounter.defaultBackground;
		screens[16].setSoftKey(5, 1);
		screens[17] = new frameCounter();
		parentScreens[17] = 14;
		screens[17].setLayout(1, 1, 0);
		screens[17].setTitle(GameScreen.readString(239), null);
		screens[17].setSoftKey(5, 1);
		screens[17].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[8] = new frameCounter();
		parentScreens[8] = 2;
		screens[8].setLayout(0, 5, 0);
		screens[8].setTitle(GameScreen.readString(225), null);
		screens[8].addButton(0, 0, GameScreen.readString(226), buttonLabels[3], 9);
		screens[8].addButton(1, 0, GameScreen.readString(230), buttonLabels[3], 10);
		screens[8].addButton(2, 0, GameScreen.readString(232), buttonLabels[3], 11);
		screens[8].addButton(3, 0, GameScreen.readString(234), buttonLabels[3], 12);
		screens[8].addButton(4, 0, GameScreen.readString(228), buttonLabels[3], 33);
		screens[8].setSoftKey(0, 0);
		screens[8].setSoftKey(5, 1);
		screens[8].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[9] = new frameCounter();
		parentScreens[9] = 8;
		screens[9].setLayout(1, 1, 0);
		screens[9].setTitle(GameScreen.readString(226), null);
		screens[9].addText(0, 1, GameScreen.readString(227), null, -1);
		screens[9].setSoftKey(5, 1);
		screens[9].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[10] = new frameCounter();
		parentScreens[10] = 8;
		screens[10].setLayout(1, 1, 0);
		screens[10].setTitle(GameScreen.readString(230), null);
		screens[10].addText(0, 1, GameScreen.readString(231), null, -1);
		screens[10].setSoftKey(5, 1);
		screens[10].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[11] = new frameCounter();
		parentScreens[11] = 8;
		screens[11].setLayout(1, 1, 0);
		screens[11].setTitle(GameScreen.readString(232), null);
		screens[11].setSoftKey(5, 1);
		// Moves itemIndex to the first item type that is enabled, so item screen 11 opens on a
		// page that can be shown.
		while (!GameEngine.enabledTypes[itemIndex]) {
			++itemIndex;
		}
		screens[12] = new frameCounter();
		parentScreens[12] = 8;
		screens[12].setLayout(1, 1, 0);
		screens[12].setTitle(GameScreen.readString(234), null);
		screens[12].addText(0, 1, GameScreen.readString(235), null, -1);
		screens[12].setSoftKey(5, 1);
		screens[12].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[33] = new frameCounter();
		parentScreens[33] = 8;
		screens[33].setLayout(1, 1, 0);
		screens[33].setTitle(GameScreen.readString(228), null);
		screens[33].addText(0, 1, GameScreen.readString(229), null, -1);
		screens[33].setSoftKey(5, 1);
		screens[33].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[32] = new frameCounter();
		parentScreens[32] = 2;
		screens[32].setLayout(1, 5, 1);
		screens[13] = new frameCounter();
		parentScreens[13] = 2;
		screens[13].setLayout(1, 4, 0);
		screens[13].setTitle(GameScreen.readString(240), null);
		// The about panel shows one of two texts depending on trial mode, then three copies of one
		// image, then a further text.
		if (!isTrialMode) {
			screens[13].addText(0, 1, GameScreen.readString(241), null, -1);
		} else {
			screens[13].addText(0, 1, GameScreen.readString(242), null, -1);
		}
		Image image = GameScreen.loadImage(65538);
		screens[13].addText(2, 1, null, new Image[]{image, image, image}, -1);
		screens[13].addText(3, 1, GameScreen.readString(243), null, -1);
		screens[13].repeatDelay = 150;
		screens[13].setSoftKey(5, 1);
		screens[13].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[3] = new frameCounter();
		screens[3].setLayout(1, 1, 0);
		screens[3].setSoftKey(2, 0);
		screens[3].setSoftKey(7, 1);
		screens[3].addText(0, 1, GameScreen.readString(245), null, -1);
		screens[3].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[4] = new frameCounter();
		parentScreens[4] = 2;
		screens[4].setLayout(0, 9, 0);
		screens[4].setTitle(GameScreen.readString(217), null);
		screens[4].setSoftKey(0, 0);
		screens[4].setSoftKey(13, 1);
		screens[4].addButton(0, 0, GameScreen.readString(218), buttonLabels[11], 108);
		buildOptionsMenu(screens[4]);
		screens[4].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[5] = new frameCounter();
		parentScreens[5] = 2;
		screens[5].setLayout(0, 10, 0);
		screens[5].setTitle(GameScreen.readString(219), null);
		screens[5].setSoftKey(0, 0);
		screens[5].setSoftKey(5, 1);
		buildOptionsMenu(screens[5]);
		// The reset-progress entry (screen 18) is left out of the options panel in trial mode.
		if (!isTrialMode) {
			screens[5].addButton(8, 0, GameScreen.readString(220), buttonLabels[12], 18);
		}
		screens[5].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[18] = new frameCounter();
		screens[18].setLayout(1, 1, 0);
		screens[18].setTitle(GameScreen.readString(220), null);
		screens[18].setSoftKey(2, 0);
		screens[18].setSoftKey(7, 1);
		screens[18].addText(0, 1, GameScreen.readString(221), null, -1);
		screens[18].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[26] = new frameCounter();
		screens[26].setLayout(1, 1, 3);
		screens[26].setTitle(GameScreen.readString(250), null);
		screens[26].addText(0, 1, GameScreen.readString(251), null, -1);
		screens[26].setSoftKey(1, 0);
		screens[26].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[27] = new frameCounter();
		screens[27].setLayout(1, 1, 3);
		screens[27].setTitle(GameScreen.readString(252), null);
		screens[27].addText(0, 1, GameScreen.readString(253), null, -1);
		screens[27].setSoftKey(1, 0);
		screens[27].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[28] = new frameCounter();
		parentScreens[28] = 2;
		screens[28].setLayout(0, 2, 0);
		screens[28].setTitle(GameScreen.readString(194), null);
		screens[28].setSoftKey(0, 0);
		screens[28].setSoftKey(5, 1);
		screens[35] = new frameCounter();
		screens[35].setLayout(1, 1, 0);
		screens[35].setTitle(GameScreen.readString(222), null);
		screens[35].setSoftKey(2, 0);
		screens[35].setSoftKey(7, 1);
		screens[35].addText(0, 1, GameScreen.readString(223), null, -1);
		screens[35].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		GameScreen.clearSelection();
	}
	
	/**
	 * The three list images are loaded on first use and kept for later visits; the fourth entry
	 * has none.
	 */
	private static void openListMenu() {
		String[] titles = {GameScreen.readString(256), GameScreen.readString(257), GameScreen.readString(258), GameScreen.readString(330)};
		String[] descriptions = {GameScreen.readString(259), GameScreen.readString(260), GameScreen.readString(261), GameScreen.readString(328)};
		if (listImages == null) {
			listImages = new Image[]{GameScreen.loadImage(65545), GameScreen.loadImage(65546), GameScreen.loadImage(65547), null};
		}
		ListMenu.open(titles, null, descriptions, listImages);
	}
	
	/**
	 * Clears every saved progress value, achievement and milestone, and returns the first-run
	 * flags and difficulty to their start values. Nothing is written to storage here; the caller
	 * saves.
	 */
	public static final void resetGame() {
		GameEngine.resetAll();
		totalTime = 0;
		bestLevel = 0;
		firstTime = true;
		difficulty = -1;
		defaultDifficulty = 1;
		tickCounter = 0;
		reachedRank = 0;
		totalScore = 0;
		barRank = 0;
		roundLevelBase = 0;
		savedLevelBase = 0;
		scoreOffset = 0;
		hintsOn = false;

		for (int i = 0; i < tutorialCount; ++i) {
			tutorialShown[i] = false;
		}

		levelsPlayed = 0;
		continueCount = 0;
		stageScore = 0;
		stageLives = 5;
		levelScore = 0;
		levelLives = 5;
		firstRunFlag = true;
		bonusCount = 0;
		runStartLevel = 0;

		for (int i = 0; i < achievementTable.length; ++i) {
			achievementState[i] = 0;
		}

		for (int i = 0; i < 5; ++i) {
			milestoneReached[i] = false;
		}

		lastSaveScore = 0;
	}
	
	/**
	 * Record "g" layout. loadGameState must read the same fields in the same order and with the
	 * same widths: ints, then a byte for firstTime, a byte for firstRunFlag, one byte per
	 * achievement and five milestone bytes. Nothing is written once debugMode is set.
	 */
	public static final void saveGameState() {
		if (!debugMode) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeInt(GameEngine.playCount);
				out.writeInt(GameEngine.firstGradeCount);
				out.writeInt(GameEngine.secondGradeCount);
				out.writeInt(GameEngine.thirdGradeCount);
				out.writeInt(GameEngine.fourthGradeCount);
				out.writeInt(GameEngine.comboCount);
				out.writeInt(GameEngine.clearCount);
				out.writeInt(GameEngine.bonusTally);
				out.writeInt(GameEngine.pickupCount);
				out.writeInt(GameEngine.streakRecord);
				out.writeInt(GameEngine.specialCount);
				out.writeInt(GameEngine.roundTally);
				out.writeInt(reachedRank);
				out.writeInt(totalScore);
				out.writeInt(barRank);
				out.writeInt(tickCounter);
				out.writeInt(runStartLevel);
				out.writeInt(GameEngine.stagesCleared);
				out.writeInt(GameEngine.stageNumber);
				out.writeInt(totalTime);
				out.writeInt(bonusCount);
				out.writeByte(firstTime ? 1 : 0);
				out.writeInt(defaultDifficulty);
				out.writeInt(levelsPlayed);
				out.writeInt(continueCount);
				out.writeInt(stageScore);
				out.writeInt(stageLives);
				out.writeInt(levelScore);
				out.writeInt(levelLives);
				out.writeByte(firstRunFlag ? 1 : 0);
				out.writeInt(roundLevelBase);
				out.writeInt(bestLevel);

				for (int i = 0; i < achievementTable.length; ++i) {
					out.writeByte(achievementState[i]);
				}

				for (int i = 0; i < 5; ++i) {
					out.writeByte(milestoneReached[i] ? 1 : 0);
				}
			} catch (IOException e) {
			}

			GameScreen.writeRecord("g", bytes.toByteArray());
			// Unless savePending is set, each game save also saves the settings.
			if (!savePending) {
				saveSettings();
				return;
			}
			savePending = false;
		}
	}
	
	/**
	 * A missing record leaves the current values as they are. A short or damaged record stops at
	 * the first failed read, and earlier fields keep the values already read. savedLevelBase
	 * starts equal to the loaded roundLevelBase.
	 */
	public static final void loadGameState() {
		byte[] data;
		if ((data = GameScreen.readRecord("g")) != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				DataInputStream in;
				GameEngine.playCount = (in = new DataInputStream(bytes)).readInt();
				GameEngine.firstGradeCount = in.readInt();
				GameEngine.secondGradeCount = in.readInt();
				GameEngine.thirdGradeCount = in.readInt();
				GameEngine.fourthGradeCount = in.readInt();
				GameEngine.comboCount = in.readInt();
				GameEngine.clearCount = in.readInt();
				GameEngine.bonusTally = in.readInt();
				GameEngine.pickupCount = in.readInt();
				GameEngine.streakRecord = in.readInt();
				GameEngine.specialCount = in.readInt();
				GameEngine.roundTally = in.readInt();
				reachedRank = in.readInt();
				totalScore = in.readInt();
				barRank = in.readInt();
				tickCounter = in.readInt();
				runStartLevel = in.readInt();
				GameEngine.stagesCleared = in.readInt();
				GameEngine.stageNumber = in.readInt();
				totalTime = in.readInt();
				bonusCount = in.readInt();
				firstTime = in.readByte() == 1;
				defaultDifficulty = in.readInt();
				levelsPlayed = in.readInt();
				continueCount = in.readInt();
				stageScore = in.readInt();
				stageLives = in.readInt();
				levelScore = in.readInt();
				levelLives = in.readInt();
				firstRunFlag = in.readByte() == 1;
				roundLevelBase = in.readInt();
				savedLevelBase = roundLevelBase;
				bestLevel = in.readInt();

				for (int i = 0; i < achievementTable.length; ++i) {
					achievementState[i] = in.readByte();
				}

				for (int i = 0; i < 5; ++i) {
					milestoneReached[i] = in.readByte() == 1;
				}

				// When app string 3 is set, the loaded score becomes the upload baseline, so
				// updateScores sends only points gained after loading.
				if (GameScreen.getAppString(3) != null) {
					lastSaveScore = GameEngine.getScore();
				}
			} catch (IOException e) {
			}

		}
	}
	
	/**
	 * Turns totalTime into hours, minutes and seconds. Example: 3725000 ms is 3725 s, which gives
	 * 1 h, then 125 s, then 2 min 5 s. It then fills the 15 statistic rows, including the best
	 * results from score slots 1 to 4.
	 */
	private static final void updateStatsScreen() {
		int seconds;
		int hours = (seconds = totalTime / 1000) / 3600;
		int rest;
		int minutes = (rest = seconds - hours * 3600) / 60;
		int secs = rest - minutes * 60;
		screens[15].addText(0, 1, GameScreen.fillPlaceholders(GameScreen.readString(268), new String[]{new StringBuffer().append("").append(hours).toString(), new StringBuffer().append("").append(minutes).toString(), new StringBuffer().append("").append(secs).toString()}), null, -1);
		screens[15].addText(1, 1, GameScreen.fillPlaceholders(GameScreen.readString(267), new String[]{new StringBuffer().append("").append(GameEngine.playCount).toString()}), null, -1);
		screens[15].addText(2, 1, GameScreen.fillPlaceholders(GameScreen.readString(269), new String[]{new StringBuffer().append("").append(bestLevel + 1).toString()}), null, -1);
		screens[15].addText(3, 1, GameScreen.fillPlaceholders(GameScreen.readString(270), new String[]{new StringBuffer().append("").append(scoreStore.read(1, 1)[0]).toString()}), null, -1);
		screens[15].addText(4, 1, GameScreen.fillPlaceholders(GameScreen.readString(271), new String[]{new StringBuffer().append("").append(scoreStore.read(2, 1)[0]).toString()}), null, -1);
		screens[15].addText(5, 1, GameScreen.fillPlaceholders(GameScreen.readString(280), new String[]{new StringBuffer().append("").append(scoreStore.read(3, 1)[0]).toString()}), null, -1);
		screens[15].addText(6, 1, GameScreen.fillPlaceholders(GameScreen.readString(281), new String[]{new StringBuffer().append("").append(scoreStore.read(4, 1)[0]).toString()}), null, -1);
		screens[15].addText(7, 1, GameScreen.fillPlaceholders(GameScreen.readString(277), new String[]{new StringBuffer().append("").append(GameEngine.streakRecord).toString()}), null, -1);
		screens[15].addText(8, 1, GameScreen.fillPlaceholders(GameScreen.readString(278), new String[]{new StringBuffer().append("").append(GameEngine.roundTally).toString()}), null, -1);
		screens[15].addText(9, 1, GameScreen.fillPlaceholders(GameScreen.readString(279), new String[]{new StringBuffer().append("").append(GameEngine.stagesCleared).toString()}), null, -1);
		screens[15].addText(10, 1, GameScreen.fillPlaceholders(GameScreen.readString(273), new String[]{new StringBuffer().append("").append(GameEngine.firstGradeCount).toString(), new StringBuffer().append("").append(GameEngine.secondGradeCount).toString(), new StringBuffer().append("").append(GameEngine.thirdGradeCount).toString(), new StringBuffer().append("").append(GameEngine.fourthGradeCount).toString()}), null, -1);
		screens[15].addText(11, 1, GameScreen.fillPlaceholders(GameScreen.readString(274), new String[]{new StringBuffer().append("").append(GameEngine.comboCount).toString()}), null, -1);
		screens[15].addText(12, 1, GameScreen.fillPlaceholders(GameScreen.readString(275), new String[]{new StringBuffer().append("").append(GameEngine.clearCount).toString()}), null, -1);
		screens[15].addText(13, 1, GameScreen.fillPlaceholders(GameScreen.readString(276), new String[]{new StringBuffer().append("").append(GameEngine.bonusTally).toString()}), null, -1);
		screens[15].addText(14, 1, GameScreen.fillPlaceholders(GameScreen.readString(282), new String[]{new StringBuffer().append("").append(unlockedAchievementCount()).toString()}), null, -1);
		screens[15].repeatDelay = 150;
		screens[15].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}
	
	/**
	 * Adds the sound (row 4, command 106), vibrate (row 6, command 110) and hints (row 7, command
	 * 111) toggles; each starts on 1 when that option is on.
	 */
	private static final void buildOptionsMenu(frameCounter panel) {
		panel.addToggle(4, GameScreen.readString(306), buttonLabels[9], new String[]{GameScreen.readString(304), GameScreen.readString(303)}, null, 106);
		panel.setSelected(4, GameScreen.getSoundMode() == 0 ? 0 : 1);
		panel.addToggle(6, GameScreen.readString(308), buttonLabels[18], new String[]{GameScreen.readString(304), GameScreen.readString(303)}, null, 110);
		if (GameScreen.isVibrateEnabled()) {
			panel.setSelected(6, 1);
		} else {
			panel.setSelected(6, 0);
		}
		panel.addToggle(7, GameScreen.readString(255), buttonLabels[27], new String[]{GameScreen.readString(304), GameScreen.readString(303)}, null, 111);
		if (hintsOn) {
			panel.setSelected(7, 1);
			return;
		}
		panel.setSelected(7, 0);
	}
	
	/**
	 * Builds the first two panels needed before the rest: text screen 34 and sound-choice screen 1
	 * with the title image. It allocates the panel arrays only if they do not exist yet.
	 */
	private static final void buildMenus() {
		if (screens == null) {
			screens = new frameCounter[36];
		}
		if (parentScreens == null) {
			parentScreens = new int[36];
		}
		screens[34] = new frameCounter();
		screens[34].setLayout(1, 1, 3);
		screens[34].addText(0, 1, GameScreen.readString(191), null, -1);
		screens[34].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		screens[1] = new frameCounter();
		screens[1].setLayout(1, 2, 3);
		screens[1].setSoftKey(2, 0);
		screens[1].setSoftKey(7, 1);
		Image[] splash = {titleImage};
		screens[1].addText(0, 1, null, splash, -1);
		screens[1].addText(1, 1, GameScreen.readString(309), null, -1);
		screens[1].background = frameCounter.splashBackground;
		screens[1].selectedIndex = 0;
		screens[1].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}
	
	/**
	 * Mode 2 start. A run that ended with no lives spends a continue. With continues left, and
	 * neither forceNew nor trial mode, screen 28 offers a retry or a new run; otherwise a new run
	 * starts with 4 continues and the next stage number.
	 */
	private static final void startStages(boolean forceNew) {
		GameEngine.gameType = 0;
		GameEngine.state = 1;
		if (stageLives == 0) {
			continueCount--;
			stageLives = 5;
		}
		if (continueCount > 0 && !forceNew && !isTrialMode) {
			requestScreen(28);
			return;
		}
		levelsPlayed = 0;
		continueCount = 4;
		stageScore = 0;
		stageLives = 5;
		GameEngine.stageNumber++;
		requestState(3);
	}
	
	/**
	 * Mode 1 start. The first run ever forces difficulty 1, and fresh clears the saved score,
	 * lives and level bases. Whatever difficulty is used becomes defaultDifficulty.
	 */
	private static final void startRound(boolean fresh) {
		if (firstRunFlag) {
			GameEngine.introPending = false;
			firstRunFlag = false;
			difficulty = 1;
		}
		if (fresh) {
			levelScore = 0;
			levelLives = 5;
			runStartLevel = 0;
			savedLevelBase = 0;
			roundLevelBase = 0;
		}
		defaultDifficulty = difficulty;
		applyDifficulty();
		GameEngine.skipOffered = fresh;
		GameEngine.skipRequested = false;
		GameEngine.gameType = 1;
		GameEngine.state = 1;
		requestState(3);
	}
	
	/**
	 * Mode 3 start; playTime restarts at 0 and counts up in update while the game runs.
	 */
	private static final void startChallenge(boolean offerSkip) {
		GameEngine.skipOffered = offerSkip;
		GameEngine.skipRequested = false;
		GameEngine.gameType = 2;
		GameEngine.state = 1;
		requestState(3);
		playTime = 0;
	}
	
	private static final void startRandomLevels(boolean offerSkip) {
		GameEngine.skipOffered = offerSkip;
		GameEngine.skipRequested = false;
		GameEngine.gameType = 3;
		GameEngine.state = 1;
		requestState(3);
		scoreOffset = -getDifficultyOffset();
		// shuffle the order by swapping random pairs
		for (int i = 0; i < 10; i++) {
			// Math.abs of the remainder keeps both indexes between 0 and 16, so only the first 17
			// entries of Effects.paletteOrder are shuffled.
			int first = Math.abs(GameEngine.random.nextInt() % 17);
			int second = Math.abs(GameEngine.random.nextInt() % 17);
			int swap = Effects.paletteOrder[first];
			Effects.paletteOrder[first] = Effects.paletteOrder[second];
			Effects.paletteOrder[second] = swap;
		}
	}
	
	/**
	 * Gives 5 for difficulties 1 to 4 and -1 for any other value, including -1 before a choice.
	 */
	public static final int getDifficultyOffset() {
		int offset = -1;
		switch (difficulty) {
		case 1:
			offset = 5;
			break;
		case 2:
			offset = 5;
			break;
		case 3:
			offset = 5;
			break;
		case 4:
			offset = 5;
			break;
		default:
			break;
		}
		return offset;
	}
	
	/**
	 * Reloads the level for the current mode. Mode 1 restores the lives and score recorded by
	 * updateScoreScreen, mode 3 restarts its time, and mode 4 its level offset.
	 */
	private static final void continueGame() {
		menuHandler.requestAction(7);
		GameEngine.setScreenSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		GameEngine.prepareLevel();
		if (gameMode == 1) {
			GameEngine.livesLeft = levelLives;
			GameEngine.totalScore = levelScore;
		} else if (gameMode == 3) {
			playTime = 0;
		} else if (gameMode == 4) {
			scoreOffset = -getDifficultyOffset();
		}
		requestState(3);
	}
	
	/**
	 * Passes action 5 to menuHandler and returns to the main menu, through the save transition
	 * when settings are marked as changed.
	 */
	private static final void showQuitPrompt() {
		menuHandler.requestAction(5);
		if (commandQueue[3] == 1) {
			queueScreen(1, 2);
			return;
		}
		requestScreen(2);
	}
	
	/**
	 * Already unlocked entries (state 1 or 2) are never checked again. Row layout of
	 * achievementTable: type, goal, title text id, description text id, points. During play (state
	 * 3) the score includes GameEngine.currentLevel.
	 */
	public static final boolean tryUnlockAchievement(int index) {
		if (achievementState[index] > 0) {
			return false;
		}
		int goal = achievementTable[index][1];
		boolean done = false;
		// Example: in play with roundLevelBase 10 and currentLevel 4, score is 14, so entry 0
		// (type 0, goal 5) needs difficulty 1 and 14 + 1 >= 5.
		int score = screenState == 3 ? roundLevelBase + GameEngine.currentLevel : roundLevelBase;
		switch (achievementTable[index][0]) {
		case 0:
			done = gameMode == 1 && difficulty == 1 && score + 1 >= goal;
			break;
		case 1:
			// Types 1 to 3 count only levels since runStartLevel, so a goal of 10 needs ten levels
			// after the last mode 1 game ended.
			done = gameMode == 1 && difficulty == 2 && score - runStartLevel >= goal;
			break;
		case 2:
			done = gameMode == 1 && difficulty == 3 && score - runStartLevel >= goal;
			break;
		case 3:
			done = gameMode == 1 && difficulty == 4 && score - runStartLevel >= goal;
			break;
		case 4:
			done = levelsPlayed >= goal;
			break;
		case 5:
			done = gameMode == 2 && GameEngine.totalScore >= goal;
			break;
		case 6:
			done = GameEngine.specialCount >= goal;
			break;
		case 7:
			done = GameEngine.pickupCount >= goal;
			break;
		case 8:
			done = GameEngine.clearCount >= goal;
			break;
		case 9:
			done = score + 1 >= goal;
			break;
		case 10:
			done = GameEngine.bonusTally >= goal;
			break;
		case 11:
			done = gameMode == 1 && GameEngine.totalScore >= goal;
			break;
		case 12:
			// Type 12 goals are rank numbers, 1 to 15 in the table, compared with the rank of the
			// current score.
			done = rankForScore(GameEngine.getScore()) >= goal;
			break;
		case 13:
			done = GameEngine.secondGradeCount >= goal;
			break;
		case 14:
			done = GameEngine.firstGradeCount >= goal;
			break;
		case 15:
			done = totalTime >= goal;
			break;
		case 16:
			done = GameEngine.comboCount >= goal;
			break;
		case 17:
			done = GameEngine.thirdGradeCount >= goal;
			break;
		case 18:
			done = GameEngine.fourthGradeCount >= goal;
			break;
		case 19:
			done = GameEngine.stageNumber >= goal;
			break;
		default:
			break;
		}
		if (done) {
			achievementState[index] = 1;
		}
		return done;
	}
	
	/**
	 * Checks every achievement of one type, or all of them for -1. Returns the last index unlocked
	 * by this call, or -1 when none was.
	 */
	public static final int unlockAchievements(int type) {
		int last = -1;
		for (int i = 0; i < achievementTable.length; i++) {
			if ((achievementTable[i][0] == type || type == -1) && tryUnlockAchievement(i)) {
				last = i;
			}
		}
		return last;
	}
	
	/**
	 * Returns the first index from start on whose state is 1, or the table length when there is
	 * none; callers compare the result with that length.
	 */
	public static final int nextUnlocked(int start) {
		int i;
		for (i = start; i < achievementTable.length; i++) {
			if (achievementState[i] == 1) {
				return i;
			}
		}
		return i;
	}
	
	public static final int totalAchievementPoints() {
		int points = 0;
		for (int i = 0; i < achievementTable.length; i++) {
			if (achievementState[i] > 0) {
				points += achievementTable[i][4];
			}
		}
		return points;
	}
	
	public static final int unlockedAchievementCount() {
		int count = 0;
		for (int i = 0; i < achievementTable.length; i++) {
			if (achievementState[i] > 0) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Puts the title in panel 31, narrowed by four arrow widths, and the description with its
	 * points in panel 16. Both are laid out again for the shared achievement layout.
	 */
	private static final void showAchievementDetail(int index) {
		screens[31].setTitle(GameScreen.readString(achievementTable[index][2]), null);
		screens[16].addText(0, 1, new StringBuffer().append(GameScreen.readString(achievementTable[index][3])).append(" (").append(achievementTable[index][4]).append(" ").append(GameScreen.readString(285)).append(")").toString(), null, -1);
		screens[31].layout(GameScreen.getScreenWidth() - 4 * leftArrow.getWidth(), GameScreen.getScreenHeight() / 4);
		screens[16].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight() / 2);
	}
	
	/**
	 * Lays the page out narrower by two arrow widths, leaving room for the arrows that paint draws
	 * on both sides.
	 */
	private static final void showItemPage() {
		screens[11].addText(0, 1, GameScreen.readString(itemTextIds[itemIndex]), Effects.itemImages[itemIndex], -1);
		screens[11].layout(GameScreen.getScreenWidth() - (rightArrow.getWidth() << 1), GameScreen.getScreenHeight());
	}
	
	/**
	 * Adds one row for each milestone newly reached by the point total and marks it as reached.
	 * Example: 5 achievements give 100 points, so the first three milestones are added if not yet
	 * reached. The game is saved only when something changed.
	 */
	private static final boolean unlockMilestones() {
		int points = totalAchievementPoints();
		boolean unlocked = false;
		screens[32].setLayout(1, 5, 1);
		screens[32].setTitle(GameScreen.readString(288), null);
		int row = 0;
		for (int i = 0; i < 5; i++) {
			if (!milestoneReached[i] && points >= milestonePoints[i]) {
				screens[32].addText(row++, 1, GameScreen.readString(milestoneTextIds[i]), null, -1);
				unlocked = true;
				milestoneReached[i] = true;
			}
		}
		screens[32].setSoftKey(1, 0);
		screens[32].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (unlocked) {
			saveGameState();
		}
		return unlocked;
	}
	
	/**
	 * An enable value of 0 comes from an achieved milestone. Index 0 maps to difficulty-menu row 2,
	 * index 1 to row 3, index 3 to row 4, and indexes 2 and 4 map to main-menu rows 3 and 4.
	 */
	private static final void updateMenuLocks() {
		screens[20].setEnabled(2, milestoneReached[0] ? 0 : 1);
		screens[20].setEnabled(3, milestoneReached[1] ? 0 : 1);
		screens[20].setEnabled(4, milestoneReached[3] ? 0 : 1);
		screens[2].setEnabled(3, milestoneReached[2] ? 0 : 1);
		screens[2].setEnabled(4, milestoneReached[4] ? 0 : 1);
	}
	
	/**
	 * Intro frame. The color bands slide in during the first 500 ms over a white screen that fades
	 * out within 1000 ms. From 1500 ms, triangle groups drift and a 4 by 9 icon grid gathers,
	 * stage 1 counts down from 3, and stage 2 scatters the icons around the tunnel sprite.
	 */
	private static final void paintSky(Graphics g) {
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();

		int fade;
		if ((fade = Math.min(256, effectTime * 256 / 1000)) < 256) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenW, screenH);
		}

		int scaledW = screenW * fade >> 8;
		// skyX goes from half the width to 0 by 500 ms. Even bands slide in from the right and odd
		// bands from the left, each growing to scaledW wide.
		int skyX = Math.max(0, (screenW >> 1) - effectTime * (screenW >> 1) / 500);

		for (int band = 0; band < bandHeights.length; ++band) {
			g.setColor(colorRamp[band]);
			int bandH;
			if (band == bandHeights.length - 1) {
				bandH = screenH - bandTops[band];
			} else {
				bandH = bandTops[band + 1] - bandTops[band];
			}

			if ((band & 1) == 0) {
				g.fillRect(skyX + screenW - scaledW, bandTops[band], scaledW, bandH);
				// During the first second each band has a stepped point on its leading edge, 1.5
				// times the band height deep.
				if (effectTime < 1000) {
					int steps = bandH * 3 / 2;

					for (int s = 0; s < steps; ++s) {
						int yA = bandTops[band] + (steps >> 1) + s;
						int yB = bandTops[band] + (steps >> 1) - s;
						g.fillRect(skyX + screenW - scaledW - (steps - s), yA, steps - s, 1);
						g.fillRect(skyX + screenW - scaledW - (steps - s), yB, steps - s, 1);
					}
				}
			} else {
				g.fillRect(-skyX, bandTops[band], scaledW, bandH);
				if (effectTime < 1000) {
					int steps = bandH * 3 / 2;

					for (int s = 0; s < steps; ++s) {
						int yA = bandTops[band] + (steps >> 1) + s;
						int yB = bandTops[band] + (steps >> 1) - s;
						g.fillRect(-skyX + scaledW, yA, steps - s, 1);
						g.fillRect(-skyX + scaledW, yB, steps - s, 1);
					}
				}
			}
		}

		int baseX = (screenW >> 1) - 12;
		int shiftY = 0;
		// Circular sway of the icons, 12 at 2000 ms and shrinking to 0 by 7000 ms.
		int ribbonOffset = Math.max((7000 - effectTime) * 24 / 10000, 0);
		// Each group is three gradient triangles built from its center, a direction scaled by
		// ribbonScaleA and a length scaled by ribbonScaleB.
		if ((effectStage == 0 || effectStage == 1) && effectTime >= 1500) {
			for (int r = 0; r < 5; ++r) {
				int cx = ribbonX[r] >> 16;
				int cy = ribbonY[r] >> 16;
				int dx = GameEngine.sin(ribbonAngle[r]) * ribbonScaleA[r] >> 16;
				int dy = -GameEngine.sin(ribbonAngle[r] + 64) * ribbonScaleA[r] >> 16;
				int ex = cx - (GameEngine.sin(ribbonAngle[r] + 64) * ribbonScaleB[r] >> 16);
				int ey = cy - (GameEngine.sin(ribbonAngle[r]) * ribbonScaleB[r] >> 16);
				fillGradient(g, cx + dx, cy + dy, cx - dx, cy - dy, ex + dx, ey + dy, 1);
				fillGradient(g, cx - dx, cy - dy, ex - dx, ey - dy, ex + dx, ey + dy, 1);
				fillGradient(g, cx + dx * 3 / 2, cy + dy * 3 / 2, cx - dx * 3 / 2, cy - dy * 3 / 2, cx - dy * 3 / 2, cy + dx * 3 / 2, 1);
			}
		}

		// Shake: in the first half of each second after 7000 ms, a random vertical offset fades
		// out. At 7200 ms wobble is 300, so the offset is up to 31 * 300 / 1000 = 9 px.
		if (effectStage == 1 || effectStage == 2 && effectTime < 11000) {
			int wobble;
			if ((wobble = 500 - (effectTime - 7000) % 1000) < 0) {
				wobble = 0;
			}
			shiftY = GameEngine.nextRandom() % 32 * wobble / 1000;
		}

		int nodeIndex = 0;
		if (effectStage != 3 && effectTime >= 1500) {
			for (int row = -2; row < 2; ++row) {
				for (int col = -4; col < 5; ++col) {
					int baseXi = baseX + col * 26;
					int baseYi = (screenH >> 1) + row * 32;
					// Outer columns fly in later: for column 4 at 5800 ms, sway = 1500 + 1600 -
					// 2900 = 200, which puts the icon 200 * 200 * 176 / 160000 = 44 px outward on
					// a 176-wide screen. The center column settles at 3000 ms and the outer ones
					// at 6200 ms.
					int sway = Math.max(0, 1500 + Math.abs(col * 400) - (effectTime >> 1));
					int swayX = Math.max(0, sway * sway * screenW / 160000);
					if (col < 0) {
						swayX = -swayX;
					}

					int drawX;
					int drawY;
					int px = baseXi + swayX;
					int py = baseYi + shiftY;
					// In stage 2 each grid node uses the particle with the same index, in visiting
					// order, as its 16.16 offset from the grid position.
					if (effectStage == 2) {
						int wx = px << 16;
						int wy = py << 16;
						int nx = wx + particleX[nodeIndex];
						int ny = wy + particleY[nodeIndex];
						drawX = nx >> 16;
						drawY = ny >> 16;
						++nodeIndex;
					} else {
						drawX = px + (GameEngine.sin((effectTime >> 2) + (col << 4) + (row << 4)) * ribbonOffset >> 16);
						drawY = py + (GameEngine.sin((effectTime >> 2) + (col << 4) + (row << 4) + 64) * ribbonOffset >> 16);
					}

					// The six outer columns draw icon 1 twice, 17 px apart, and the three middle
					// columns draw icon 0 once.
					if (Math.abs(col) > 1) {
						Effects.iconSprites[1].paint(g, drawX, drawY);
						Effects.iconSprites[1].paint(g, drawX, drawY + 17);
					} else {
						Effects.iconSprites[0].paint(g, drawX, drawY);
					}
				}
			}
		}

		if (effectStage == 2) {
			tunnelSprite.paint(g, screenW >> 1, screenH >> 1);
		}

		if (effectStage == 1) {
			// Stage 1 starts at 7000 ms, so this shows 3 until 8000, then 2, then 1. Each digit
			// grows from size 256 to 767 within its second.
			int count = 3 - (effectTime - 7000) / 1000;
			int scale = 256 + effectTime % 1000 * 256 * 2 / 1000;
			g.setColor(16777215);
			Effects.labelSprite.setFrame(count);
			Effects.drawNumber(g, Effects.labelSprite, screenW >> 1, screenH >> 1, count, scale, false, true);
		}
	}
	
	/**
	 * Finds the band containing y by a linear scan over bandTops, using band 0 above the first
	 * top. It adds the same glow-scaled sine of y and time to each channel, capped at 255.
	 */
	private static final int colorAt(int y) {
		int i2;
		for (i2 = 0; i2 < bandTops.length && y >= bandTops[i2]; ++i2) {
		}
		int band;
		if ((band = i2 - 1) < 0) {
			band = 0;
		}

		int base;
		int rr = (base = colorRamp[band]) >> 16;
		int gg = (base & 0xff00) >> 8;
		int bb = base & 255;
		int rOut = rr + (((GameEngine.sin(y + (effectTime >> 3)) * glowLevel) >> 16) + glowLevel);
		int gOut = gg + (((GameEngine.sin(y + (effectTime >> 3)) * glowLevel) >> 16) + glowLevel);
		int bOut = bb + (((GameEngine.sin(y + (effectTime >> 3)) * glowLevel) >> 16) + glowLevel);
		return Math.min(255, rOut) << 16 | Math.min(255, gOut) << 8 | Math.min(255, bOut);
	}
	
	// fills a triangle row by row with 16.16 fixed-point edges
	public static void fillGradient(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int step) {
		// The three swaps sort the vertices by y, so the upper half runs from y0 to y1 between
		// long edge A (vertex 0 to 2) and edge B (0 to 1), and the lower half from y1 to y2
		// between A and edge C (1 to 2). Slopes are in 16.16 per step rows, and each strip takes
		// its color from colorAt.
		int tmp = y0;
		if (y0 > y2) {
			y0 = y2;
			y2 = tmp;
			int tx = x0;
			x0 = x2;
			x2 = tx;
		}

		if (y0 > y1) {
			int ty = y1;
			y1 = y0;
			y0 = ty;
			int tx = x1;
			x1 = x0;
			x0 = tx;
		}

		if (y1 > y2) {
			int ty = y1;
			y1 = y2;
			y2 = ty;
			int tx = x1;
			x1 = x2;
			x2 = tx;
		}

		int fx0 = x0 << 16;
		int fx1 = x1 << 16;
		int fx2;
		int slopeA = ((fx2 = x2 << 16) - fx0) * step / Math.max(y2 - y0, 1);
		int slopeB = (fx1 - fx0) * step / Math.max(y1 - y0, 1);
		int slopeC = (fx2 - fx1) * step / Math.max(y2 - y1, 1);
		int xa = fx0;
		int xb = fx0;
		int ya = y0;
		int yb = y1;
		int xc;
		// The smaller slope is the left edge of the upper half.
		if (slopeA <= slopeB) {
			for (; ya < yb; ya += step) {
				g.setColor(colorAt(ya));
				g.fillRect(xa >> 16, ya, (xb >> 16) - (xa >> 16), step);
				xa += slopeA;
				xb += slopeB;
			}
		} else {
			for (; ya < yb; ya += step) {
				g.setColor(colorAt(ya));
				g.fillRect(xb >> 16, ya, (xa >> 16) - (xb >> 16), step);
				xa += slopeA;
				xb += slopeB;
			}
		}

		yb = y2;
		xc = fx1;
		// For the lower half, the middle vertex's x against A's current x decides which edge is on
		// the left.
		if (fx1 >= xa) {
			for (; ya < yb; ya += step) {
				g.setColor(colorAt(ya));
				g.fillRect(xa >> 16, ya, (xc >> 16) - (xa >> 16), step);
				xa += slopeA;
				xc += slopeC;
			}
		} else {
			for (; ya < yb; ya += step) {
				g.setColor(colorAt(ya));
				g.fillRect(xc >> 16, ya, (xa >> 16) - (xc >> 16), step);
				xa += slopeA;
				xc += slopeC;
			}
		}
	}
	
	/**
	 * Intro timeline: stage 0 until 7000 ms with the glow rising from 0 to 64 between 1500 and
	 * 3500 ms, stage 1 until 10000 ms with the glow falling back, stage 2 with the tunnel until
	 * 16000 ms, then stage 3. At 17000 ms, or on any key, the main menu is shown. Example: at 2500
	 * ms the glow is 1000 * 64 / 2000 = 32.
	 */
	private static final void tickEffects(int elapsed) {
		effectTime += elapsed;
		switch(effectStage) {
		case 0:
			if (effectTime >= 7000) {
				effectStage = 1;
			}

			if (effectTime >= 1500) {
				glowLevel = Math.min(64, (effectTime - 1500) * 64 / 2000);
				break;
			}
			glowLevel = 0;
			break;
		case 1:
			glowLevel = 64 - (effectTime - 7000) * 64 / 3000;
			if (effectTime >= 10000) {
				effectStage = 2;
			}
			break;
		case 2:
			tunnelSprite.update(elapsed);
			if (effectTime >= 16000) {
				effectStage = 3;
			}
		}

		if (effectStage == 0 || effectStage == 1) {

			for (int i = 0; i < 5; ++i) {
				ribbonTimer[i] -= elapsed << 1;
				// Motion is scaled by the screen size over 176 by 208. The integer factor 1 + i *
				// 2 / 5 is 1 for groups 0 to 2 and 2 for groups 3 and 4, so the last two move
				// twice as fast.
				ribbonX[i] += ((GameEngine.sin(ribbonAngle[i] + 64) * elapsed * (1 + i * 2 / 5)) >> 3) * GameScreen.getScreenWidth() / 176;
				ribbonY[i] += ((GameEngine.sin(ribbonAngle[i]) * elapsed * (1 + i * 2 / 5)) >> 3) * GameScreen.getScreenHeight() / 208;
				// A group whose timer ran out respawns half a screen outside: even groups on the
				// left heading right (angle near 0), odd ones on the right heading left (angle
				// near 128). It gets a new vertical position, new sizes and a lifetime of 4000 to
				// 7999, counted down at twice the elapsed time.
				if (ribbonTimer[i] < 0) {
					ribbonTimer[i] = 4000 + Math.abs(GameEngine.nextRandom() % 4000);
					if ((i & 1) == 0) {
						ribbonX[i] = -(GameScreen.getScreenWidth() / 2) << 16;
						ribbonAngle[i] = GameEngine.nextRandom() % 24;
					} else {
						ribbonX[i] = (GameScreen.getScreenWidth() * 3 / 2) << 16;
						ribbonAngle[i] = 128 + GameEngine.nextRandom() % 24;
					}

					// Half the screen height in 16.16, moved by a random amount smaller than a
					// quarter of the height.
					ribbonY[i] = (GameScreen.getScreenHeight() << 15) + GameEngine.nextRandom() % (GameScreen.getScreenHeight() << 14);
					int minScale = GameScreen.getScreenHeight() / 20;
					int maxScale = 2 * minScale;
					int bandScale;
					int bigScale = (bandScale = GameScreen.getScreenHeight() / 5) * 3;
					ribbonScaleA[i] = minScale + Math.abs(GameEngine.nextRandom() % (maxScale - minScale));
					// For a 208-high screen, scale A is 10 to 19 and scale B 41 to 122.
					ribbonScaleB[i] = bandScale + Math.abs(GameEngine.nextRandom() % (bigScale - bandScale));
				}
			}
		} else if (effectStage == 2) {

			for (int i = 0; i < particleX.length; ++i) {
				particleX[i] += particleVX[i] * elapsed;
				particleY[i] += particleVY[i] * elapsed;
				// Downward pull on every particle: 13 added to vertical speed per elapsed
				// millisecond.
				particleVY[i] += 13 * elapsed;
			}
		}

		// requestScreen also sets pending state 1, so both calls together select main menu screen
		// 2.
		if (inputFlags != 0 || effectTime >= 17000) {
			GameScreen.resetMusic();
			requestState(1);
			requestScreen(2);
		}

	}
	
	/**
	 * Band tops are running sums of the percentages. For a 320-high screen they are 0, 51, 159,
	 * 200, 203 and 279.
	 */
	private static final void initTunnel() {
		tunnelSprite = new Sprite(Sprite.load(new int[]{327719}), false);
		bandTops = new int[bandHeights.length];
		int y = 0;

		for (int i = 0; i < bandHeights.length; ++i) {
			bandTops[i] = y;
			y += GameScreen.getScreenHeight() * bandHeights[i] / 100;
		}

		particleX = new int[54];
		particleY = new int[54];
		particleVX = new int[54];
		particleVY = new int[54];

		// Only the first 27 particles get random velocities; the rest stay at zero offset.
		for (int i = 0; i < 27; ++i) {
			particleY[i] = 0;
			particleX[i] = 0;
			particleVX[i] = GameEngine.nextRandom() % 6553 * GameScreen.getScreenWidth() / 176;
			particleVY[i] = GameEngine.nextRandom() % 6553 * GameScreen.getScreenHeight() / 208;
		}

	}
	
	/**
	 * With app string 3 set, sends the gain since the last upload to slot -1 and moves the
	 * baseline. It then saves the current score to slot 0 and, in mode 1, the engine total to slot
	 * 2.
	 */
	private static final void updateScores() {
		int score = GameEngine.getScore();
		if (GameScreen.getAppString(3) != null) {
			int delta = (score - lastSaveScore) * 100 / 100;
			scoreStore.save(-1, new int[]{delta}, null);
			lastSaveScore = score;
		}

		scoreStore.save(0, new int[]{score}, null);
		if (gameMode == 1) {
			scoreStore.save(2, new int[]{GameEngine.totalScore}, null);
		}
	}
	
	static {
		commandQueue = new int[8];
		isTrialMode = false;
		gameMode = -1;
		playTime = 0;
		scoreOffset = 0;
		firstTime = true;
		firstRunFlag = true;
		hintsOn = false;
		roundEnded = false;
		tickCounter = 0;
		levelsPerRound = 0;
		difficulty = -1;
		defaultDifficulty = 1;
		previousDifficulty = -1;
		overlayTimer = 0;
		itemIndex = 0;
		// Text ids of the item pages in item order, 22 entries matching GameEngine.enabledTypes
		// and Effects.itemImages by index.
		itemTextIds = new int[]{19, 21, -1, 52, 16, 23, 18, 27, 31, 29, 37, 33, 25, -2, 35, 43, 45, 47, 49, 54, 39, 41};
		// Must equal the number of tutorialTextIds entries, which is 34; it sizes tutorialShown
		// and the settings record.
		tutorialCount = 34;
		tutorialTextIds = new int[]{2, 3, 4, 16, 18, 37, 27, 23, 19, 21, 31, 33, 12, 5, 52, 88, 89, 29, 25, -2, 35, 43, 45, 47, 49, 90, 54, 39, 41, 6, 7, 10, 13, 14};
		tutorialShown = new boolean[tutorialCount];
		// Band edges for rankForScore. The Integer.MAX_VALUE entry closes the last band, and
		// rankNameIds holds one name per band.
		scoreThresholds = new int[]{0, 200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000, 20000, 40000, 60000, 80000, 100000, Integer.MAX_VALUE};
		rankNameIds = new int[]{72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87};
		// Screen 17 sets this from the score on every entry, so this start value is not what the
		// screen shows first.
		rankIndex = 1;
		pendingScoreGain = 0;
		totalScore = 0;
		barRank = 0;
		roundLevelBase = 0;
		savedLevelBase = 0;
		highScoreAchieved = false;
		stageLives = 5;
		levelLives = 5;
		debugMode = false;
		colorRamp = new int[]{31904, 39110, 572917, 9233663, 572917, 39110};
		bandHeights = new int[]{16, 34, 13, 1, 24, 12};
		ribbonX = new int[5];
		ribbonY = new int[5];
		ribbonScaleA = new int[5];
		ribbonScaleB = new int[5];
		ribbonAngle = new int[5];
		ribbonTimer = new int[5];
		milestonePoints = new int[]{20, 60, 100, 140, 180};
		milestoneTextIds = new int[]{289, 290, 292, 291, 293};
		milestoneReached = new boolean[5];
		scrollOffset = 0;
		barTimer = 0;
		phaseDistance = 0;
		prevScore = 0;
		targetScore = 0;
		barWidth = 0;
		barFill = 0;
		achievementTable = new int[][]{{0, 5, 91, 92, 20}, {1, 10, 93, 94, 20}, {2, 15, 95, 96, 20}, {3, 20, 97, 98, 20}, {4, 10, 99, 100, 20}, {4, 30, 101, 102, 20}, {4, 61, 103, 104, 20}, {5, 100000, 105, 106, 20}, {5, 500000, 107, 108, 20}, {5, 1000000, 109, 110, 20}, {6, 1, 111, 112, 20}, {7, 100, 113, 114, 20}, {8, 1, 115, 116, 20}, {8, 10, 117, 118, 20}, {8, 50, 119, 120, 20}, {8, 100, 121, 122, 20}, {9, 100, 123, 124, 20}, {9, 500, 125, 126, 20}, {9, 999, 127, 128, 20}, {10, 100, 129, 130, 20}, {11, 100000, 131, 132, 20}, {11, 500000, 133, 134, 20}, {11, 1000000, 135, 136, 20}, {11, 9999999, 137, 138, 20}, {12, 1, 139, 140, 20}, {12, 2, 141, 142, 20}, {12, 3, 143, 144, 20}, {12, 4, 145, 146, 20}, {12, 5, 147, 148, 20}, {12, 6, 149, 150, 20}, {12, 7, 151, 152, 20}, {12, 8, 153, 154, 20}, {12, 9, 155, 156, 20}, {12, 10, 157, 158, 20}, {12, 11, 159, 160, 20}, {12, 12, 161, 162, 20}, {12, 13, 163, 164, 20}, {12, 14, 165, 166, 20}, {12, 15, 167, 168, 20}, {19, 100, 169, 170, 20}, {6, 10, 171, 172, 20}, {13, 1000, 173, 174, 20}, {14, 5000, 175, 176, 20}, {15, 36000000, 177, 178, 20}, {15, 86400000, 179, 180, 20}, {16, 100, 181, 182, 20}, {17, 500, 183, 184, 20}, {18, 100, 185, 186, 20}, {6, 100, 187, 188, 20}, {15, 172800000, 189, 190, 20}};
		achievementState = new int[achievementTable.length];
		selectedAchievement = 0;
		newAchievement = 0;
	}
}
