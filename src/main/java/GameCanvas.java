/*
 * Runs one background thread that, about every 50 ms, either advances the logo screens or, once
 * the menus run, carries out the single action GameUi left in pendingAction, ends the midlet when
 * GameUi.state is 51, and updates the game while the state is 50. It then repaints and waits for
 * that paint to finish. Painting and key handling take the same lock as the loop, so drawing and
 * input never interleave with a frame's work. Actions 6 and 7 save and then reuse action 10 to
 * tear the level down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen 176x204 canvas: it runs the game loop, hands key presses and releases to GameUi
 * and carries out the actions that GameUi leaves in pendingAction.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 0 means no action; the loop reads and clears it once per frame, so only the last value set
     * before a frame runs is carried out.
     */
    public static int pendingAction = 0;
    public static boolean actionRequested = false;
    public static boolean inGame = false;
    public static Image menuImage;
    public static Image levelBackground;
    public static boolean objectMenuOpen = false;
    // 0 stands still; 1 and 2 run the machine, 2 with two steps a frame.
    public static int speedMode = 0;
    public static boolean introShown = false;
    // Frames the machine has run since it was started.
    public static int stepCount = 0;
    public static boolean spritesPreloaded = false;
    // The logo screen showing at the start (1 to 3); 0 once the menus run.
    public static int logoScreen = 1;
    // Held by the loop, painting and key handling, and by the host's pause, so that none of them
    // sees the game half changed.
    static final Object lock = new Object();
    private static final int FRAME_MILLIS = 50;
    private static final int LOGO_FRAMES = 30;
    private final Mid midlet;
    private int logoFrames = 0;

    /**
     * The loop thread starts at once and later uses midlet to end the application from state 51.
     */
    public GameCanvas(Mid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Setting talk case -1 stops the bubble from being drawn, since painting skips it on -1.
     */
    public static void resetLevelState() {
        speedMode = 0;
        stepCount = 0;
        objectMenuOpen = false;
        Session.active = false;
        GameUi.setTalkCase(-1);
    }

    /**
     * Setup runs outside the lock; screen image 1 is loaded and painted before the game images so
     * the first logo shows while they load.
     */
    public void run() {
        TextRenderer.initFonts();
        GameConfig.computeCompactScrollStartY();
        GameConfig.computeScrollBottomY();
        GameUi.loadScreenImage(1);
        repaint();
        GameUi.loadGameImages();
        while (true) {
            long frameStart = System.currentTimeMillis();
            synchronized (lock) {
                if (logoScreen != 0) {
                    showLogos();
                } else {
                    if (pendingAction != 0) {
                        int action = pendingAction;
                        // Clearing before runAction means the action runs only once, even if it
                        // fails to change the state.
                        pendingAction = 0;
                        actionRequested = false;
                        runAction(action);
                    }
                    if (GameUi.state == 51) {
                        midlet.notifyDestroyed();
                        return;
                    }
                    if (GameUi.state == 50) {
                        // Resuming opens talk case 12 at the saved step; bubbleShown and the reset
                        // flag keep this from repeating on later frames.
                        if (Session.resumeFlag == 1 && !Session.bubbleShown) {
                            GameUi.setTalkCase(12);
                            GameUi.talkStep = Session.resumeTalkStep;
                            Session.bubbleShown = true;
                            Session.resumeFlag = 0;
                        }
                        Game.update();
                    }
                }
            }
            repaint();
            serviceRepaints();
            // For example, a 20 ms frame sleeps 30 ms; a 60 ms frame still sleeps 1 ms so other
            // threads get to run.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and with it the game.
                return;
            }
        }
    }

    /**
     * Shows the logo, the second logo and the splash screen in turn, then the first menu: on a
     * first start the language list, later the name entry or the main menu.
     */
    private void showLogos() {
        // Each screen stays 30 frames, about 1.5 s at 50 ms a frame, so the three screens take
        // about 90 frames.
        if (++logoFrames < LOGO_FRAMES) {
            return;
        }
        logoFrames = 0;
        // logoScreen goes 1 to 2 to 3, loading images 2 and 3; on reaching 4 it drops to 0 and the
        // menus begin.
        logoScreen++;
        if (logoScreen <= 3) {
            GameUi.loadScreenImage(logoScreen);
            return;
        }
        logoScreen = 0;
        GameUi.loadScreenImage(0);
        if (GameUi.isNewGame) {
            GameUi.setState(35);
            GameUi.selectedIndex = 1;
        } else {
            GameUi.setState(GameUi.nameEntryFirst ? 7 : 0);
            GameUi.selectedIndex = 0;
        }
        // Sound 4 is started only when option toggle 1 is on.
        if (GameUi.optionToggles[1]) {
            SoundPlayer.play(4, true);
        }
    }

    /**
     * Cases 1 and 4 both restart the current level; case 2 turns story mode off and starts the
     * level listed at talkIndex.
     */
    private void runAction(int action) {
        switch (action) {
            case 1:
                Game.startLevel(Game.level);
                break;
            case 2:
                Game.storyMode = false;
                Game.startLevel(GameUi.levelValues[GameUi.talkIndex]);
                break;
            case 3:
                levelBackground = GameUi.loadImage("/bgr/" + GameUi.bgImageIndex + ".png");
                if (GameUi.state == 71) {
                    GameUi.setState(54);
                }
                break;
            case 4:
                Game.startLevel(Game.level);
                break;
            case 5:
                Game.openSaved(GameUi.talkIndex);
                break;
            case 6:
                Game.saveProgress();
                GameUi.setState(17);
                GameUi.selectedIndex = 1;
                // Calling case 10 directly clears the level in the same frame instead of queuing a
                // second action.
                runAction(10);
                break;
            case 7:
                Game.savePuzzle(GameUi.talkName);
                GameUi.setState(17);
                runAction(10);
                break;
            case 8:
                Game.saveProgress();
                // Only from state 2 does saving return to the in-game menu (10) or main menu (0),
                // with the cursor on the item whose leading number is 2.
                if (GameUi.state == 2) {
                    GameUi.setState(inGame ? 10 : 0);
                    GameUi.selectedIndex = indexOfState(inGame ? GameUi.inGameMenuItems : GameUi.talkTable[0], 2);
                }
                break;
            case 9:
                Game.deleteSaved(GameUi.selectedIndex);
                GameUi.selectedIndex = 0;
                break;
            case 10:
                Game.clearLevel();
                resetLevelState();
                inGame = false;
                GameUi.compactLayout = false;
                GameUi.editMode = false;
                levelBackground = null;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first index whose leading integer equals state, else 0, also for an empty array;
     * items {"0 x", "2 y"} with state 2 give 1.
     */
    private static int indexOfState(String[] items, int state) {
        for (int i = 0; i < items.length; i++) {
            if (GameUi.parseLeadingInt(items[i]) == state) {
                return i;
            }
        }
        return 0;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            paintScreen(g);
        }
    }

    private void paintScreen(Graphics g) {
        // The whole 176x204 screen is cleared to white each frame before layers are drawn back to
        // front.
        g.setClip(0, 0, 176, 204);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 204);
        if (logoScreen != 0) {
            if (menuImage != null) {
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        } else if (GameUi.state == 50) {
            if (levelBackground != null) {
                g.drawImage(levelBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            AnimationControl.paint(g);
            Game.paint(g);
            if (GameUi.talkCase != -1) {
                // The flag keeps what the bubble drawing returned.
                GameUi.showTalkBubble = GameUi.drawTalkBubble(g);
            }
            GameUi.drawSoftButtons(g);
        } else {
            GameUi.drawScreen(g);
            if (GameUi.state == 12 && GameUi.talkCase != -1) {
                GameUi.showTalkBubble = GameUi.drawTalkBubble(g);
            }
            GameUi.drawSoftButtons(g);
        }
        // Debug titles are drawn last, above every screen.
        DebugLog.drawTitles(g);
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            // Presses are dropped during logos, but releases still update the key state so no key
            // stays marked as held.
            if (logoScreen != 0) {
                return;
            }
            GameUi.setKeyState(keyCode, true);
            GameUi.handleInput(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            GameUi.setKeyState(keyCode, false);
        }
    }
}
