/*
 * Runs the menu and overlay layer of a 176 by 204 pixel screen as a state machine keyed by the
 * shared static field state. setKeyState records which keys are held, and handleInput turns those
 * flags and the raw key code into changes of selectedIndex, scrollOffset and state, or into
 * requests for GameCanvas through pendingAction and actionRequested. drawScreen then chooses the
 * drawing helper for the current state on each repaint, and helpers such as drawScrollableMenu set
 * the canScrollUp and canScrollDown flags that the next handleInput call reads. Menu entries carry
 * their target state as a number before '_', which parseLeadingInt extracts. Everything is static
 * and shared with Game, GameCanvas, TextRenderer and EntityManager. The string tables such as
 * talkTable and the images must be filled (loadGameImages) before drawScreen runs, because the
 * drawing code indexes them without null checks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUi {

    /**
     * Sends the player to the name screen (state 7) instead of the main menu after the language
     * and sound screens. It is cleared once a name is accepted, and '#' on the main menu sets it
     * again.
     */
    public static boolean nameEntryFirst = true;
    /**
     * Armed by every name-entry key press. The idle advance in drawNameEntry clears it, so the
     * cursor moves at most once per pause.
     */
    private static boolean cursorBlinkOn = true;
    /**
     * True while a change of selection is being animated. The drawing helpers run the slide for
     * three frames (scrollStep 0 to 2) and then clear it.
     */
    private static boolean scrollAnimating = false;
    /**
     * Direction of the running slide: true after moving down, so the arrows start at the item
     * above, and false after moving up.
     */
    private static boolean scrollDown = true;
    /**
     * Result of the last drawTalkBubble call on the win screen; true when a bubble was drawn.
     */
    public static boolean showTalkBubble = false;
    /**
     * Highlighted entry of the current list. Lists with a title keep it at 1 or above, and the
     * level tier lists use absolute indexes into levelNames.
     */
    public static int selectedIndex = 0;
    /**
     * Copy of selectedIndex taken when a saved puzzle is opened from the saved list (state 52).
     */
    public static int savedSelection = 0;
    /**
     * Current screen. handleInput and drawScreen both switch on it. Values mostly come from menu
     * entries through parseLeadingInt, and in 50 the keys go to Game.handleKey.
     */
    public static int state = 0;
    /**
     * Slot in nameChars that the next letter goes to, from 0 to nameLength - 1, wrapping back to
     * 0.
     */
    public static int nameCursor = 0;
    /**
     * Object type picked in the object grid, read from column 0 of objectCounts. Types 17 and 18
     * start a star action instead of spawning an entity.
     */
    private static int currentGoal = -1;
    /**
     * Index of the saved puzzle or level being played or renamed, into savedNames or levelNames
     * depending on the mode.
     */
    public static int talkIndex = 0;
    /**
     * Page of the current talk bubble, counted from 0. drawTalkBubble clears the bubble once it
     * reaches talkLineCount.
     */
    public static int talkStep = 0;
    /**
     * Selected cell of the object grid, counted over the cells that are shown, not over the rows
     * of objectCounts. It is -1 when the grid opens empty.
     */
    public static int selectedGoal = 0;
    public static boolean pendingRefresh = false;
    private static int lastMenuIndex = 0;
    /**
     * Number of cells in the object grid: rows of objectCounts with a nonzero count, or every row
     * in the workshop.
     */
    public static int goalCount = 0;
    /**
     * Position in the letter cycle of the key being pressed during name entry; 0 means no letter
     * is being cycled, so the next new key does not move the cursor.
     */
    private static int cursorTick = 0;
    /**
     * Frames since the last name-entry key. drawNameEntry counts it up and updateNameEntry sets it
     * back to 0.
     */
    private static int blinkTimer = 0;
    /**
     * Last key seen by updateNameEntry. The same key again cycles the letter, and a different key
     * commits it.
     */
    private static int lastKey = 0;
    private static int scrollStep = 0;
    public static String statusText = "";
    /**
     * Set while a level or the workshop is open. Menus then draw over the level background inside
     * the framed panel and use the higher, shorter layout (title at y 31 instead of 53).
     */
    public static boolean compactLayout = false;
    /**
     * Set when the object grid is opened from the in-game menu. drawScreen, drawMechPage and
     * drawTalkList treat it like compactLayout, and back from a Mechanipedia page then returns to
     * the game (state 50).
     */
    public static boolean editMode = false;
    /**
     * Object type whose icon createMechIcon loads, parsed from the chosen Mechanipedia entry.
     */
    static int iconIndex = -1;
    /**
     * Both flags are written by the draw code of each scrolling screen and read by handleInput and
     * drawScrollArrows, so a key press acts on what the previous frame drew.
     */
    private static boolean canScrollUp = false;
    private static boolean canScrollDown = false;
    /**
     * Index into languageNames. The options screen steps it in both directions with wrap-around,
     * and the language menu sets it from the entry's numeric prefix.
     */
    public static int languageIndex = 0;
    /**
     * Scroll position, in text lines or grid rows depending on the screen. changeStateIfPressed
     * sets it back to 0 whenever back leaves a screen through it.
     */
    public static int scrollOffset = 0;
    /**
     * True when the typed puzzle name is already in savedNames, or when the name is still "?".
     * drawNameEntry then shows the warning lines.
     */
    private static boolean nameTaken = false;
    /**
     * Snapshot of optionToggles taken each time the options screen opens.
     */
    private static boolean[] savedOptions = new boolean[5];
    /**
     * Option switches shown on the options screen, one row each. Index 1 drives the music, index 2
     * allows the optional hint bubbles, index 0 is set together with index 1 by the sound prompt,
     * and index 3 is cleared after the last level of tier one.
     */
    public static boolean optionToggles[] = {false, false, true, true};
    /**
     * Rows of {object type, count left}. Outside the workshop the grid hides rows whose count is
     * 0, and placing an object decrements the count.
     */
    public static short[][] objectCounts;
    /**
     * Set when a saved puzzle is opened for editing with '*', so confirming the save reuses its
     * stored name instead of asking for a new one.
     */
    public static boolean loadFromSlot = false;
    public static boolean isNewGame = true;
    public static boolean levelStarted = false;
    /**
     * Background chosen in state 54, from 0 to 11, loaded from "/bgr/<index>.png".
     */
    public static int bgImageIndex = 0;
    /**
     * Maximum puzzle-name length. nameChars is sized from it when the class initialises.
     */
    private static int nameLength = 8;
    /**
     * Rows of objectCounts whose counts are spent or refunded for the two star actions
     * (starOnePending uses A, starTwoPending uses B).
     */
    static int starIndexA = 26;
    static int starIndexB = 27;
    public static long startTime = 0L;
    /**
     * Number of valid entries in savedNames and savedDescriptions. It can be at most 50 because of
     * the array sizes.
     */
    static int savedCount = 0;
    static int listOffset = 0;
    static String[] savedNames = new String[50];
    public static boolean replayingLevel = false;
    /**
     * Level names indexed by absolute level number. The tier lists show consecutive slices of it.
     */
    static String[] levelNames;
    static int[] levelValues;
    static String[] savedDescriptions = new String[50];
    /**
     * Per-item x (blinkPattern) and y (blinkFrames) offsets for the greeting menu. One pair is
     * used per drawn item, and patternIndex wraps at the length of blinkPattern, so both arrays
     * must be the same length.
     */
    private static byte[] blinkPattern = {1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1};
    private static byte[] blinkFrames = {0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1};
    private static byte patternIndex = 0;
    /**
     * Number of levels reached. It limits the tier lists, and values above tierOneCount +
     * tierTwoCount unlock the workshop screens.
     */
    public static int levelProgress = 1;
    /**
     * Tier sizes. The tiers cover levelNames indexes 0 to 14, 15 to 29, 30 to 45, and from 46 on.
     */
    public static int tierOneCount = 15;
    public static int tierTwoCount = 15;
    public static int tierThreeCount = 16;
    private static int tierFourLimit = 15;
    /**
     * Computed once at class initialisation as 15 + 15 + 16 = 46. Later changes to the public tier
     * counts do not update it.
     */
    private static int maxLevels = tierOneCount + tierTwoCount + tierThreeCount;
    /**
     * Letters of the name being typed: '_' marks an empty slot and '?' in slot 0 marks an empty
     * name.
     */
    private static char[] nameChars = new char[nameLength];
    /**
     * Player name. A value starting with '?' means none yet, and the greeting then shows
     * headerLabels[3] instead.
     */
    public static String mechName = "?";
    /**
     * Name of the puzzle being saved or replayed, checked against savedNames for duplicates.
     */
    public static String talkName = "?";
    /**
     * Menu tables whose row entry 0 is the title. Row 4 holds the Mechanipedia descriptions,
     * matched to the row 1 entries shifted one position down.
     */
    public static String[][] talkTable;
    public static String[] toggleLabels;
    public static String[] headerLabels;
    public static String[] enterNameTexts;
    public static String[] infoLabels;
    public static String[] languageNames;
    public static String[] inGameMenuItems;
    public static String[] objectItems;
    public static String[] helpTexts;
    public static String[] workshopHelpTexts;
    public static String[] controlsTexts;
    public static String[] goalNames;
    public static String[] levelMenuItems;
    public static String[] confirmSaveTexts;
    public static String[] levelNameTexts;
    public static String[] communityItems;
    public static String[] communityAboutTexts;
    public static String[] fansiteItems;
    public static String[] gameItems;
    public static String[] confirmGoalTexts;
    public static String[] mechMenuItems;
    public static String[] loadLevelItems;
    public static String[] objectNames;
    public static String[] effectWords;
    public static String[] objectHelpTexts;
    public static String[] workshopItems;
    public static String[] restartTexts;
    public static String[] newGameTexts;
    public static String[] languageMenuItems;
    public static String[] hintStrings;
    public static String[] endingTexts;
    public static boolean keyUpPressed;
    public static boolean keyDownPressed;
    public static boolean keyLeftPressed;
    public static boolean keyRightPressed;
    public static boolean keySelectPressed;
    public static boolean keyConfirmPressed;
    public static boolean keyBackPressed;
    private static Image backgroundImage;
    private static Image winImage;
    public static Image[] arrowImages;
    private static Image robotsImage;
    private static Image buttonsImage;
    public static Image pointerImage;
    public static Image actIconsImage;
    /**
     * Computed from TextRenderer font heights at class initialisation, so TextRenderer must
     * initialise first. drawMechPage and createMechIcon recompute it.
     */
    private static int mechScrollY = TextRenderer.largeFontHeight + 53 + TextRenderer.mediumFontHeight;
    private static Image mechImage = null;
    /**
     * Pixel scroll of the about text. It grows by 3 per frame while down is held and by 1 per
     * frame while auto-scrolling.
     */
    private static int mechScrollSub = 0;
    /**
     * Section markers, each ending in ':', listed with their indexes.
     */
    public final static String[] stringKeys = {
        /*0*/ "STR_MAINMENU:",
        /*1*/ "STR_MECHANIPEDIA:",
        /*2*/ "STR_SETTINGS:",
        /*3*/ "STR_CONFIRM:",
        /*4*/ "STR_MECHANIPEDIA_DESC:",
        /*5*/ "STR_HELLO:",
        /*6*/ "STR_OPTIONS:",
        /*7*/ "STR_ENTERNAME:",
        /*8*/ "STR_ABOUT:",
        /*9*/ "STR_LANGUAGES:",
        /*10*/ "STR_INGAMEMENU:",
        /*11*/ "STR_HELP:",
        /*12*/ "STR_OBJECTS:",
        /*13*/ "STR_WORKSHOP:",
        /*14*/ "STR_CONTROLS:",
        /*15*/ "STR_HINTS:",
        /*16*/ "STR_OBJECTIVE:",
        /*17*/ "STR_PLAYMENU:",
        /*18*/ "STR_CONFIRMSAVE:",
        /*19*/ "STR_LEVELNAME:",
        /*20*/ "STR_COMMUNITY:",
        /*21*/ "STR_COM_ABOUT:",
        /*22*/ "STR_FANSITE:",
        /*23*/ "STR_MORE_GAMES:",
        /*24*/ "STR_CONFIRMGOAL:",
        /*25*/ "STR_MECH_MENU:",
        /*26*/ "STR_LOADLEVEL:",
        /*27*/ "STR_OBJECT_NAMES:",
        /*28*/ "STR_ACTIONS:",
        /*29*/ "STR_UPLOAD:",
        /*30*/ "STR_DOWNLOAD:",
        /*31*/ "STR_TELLAFRIEND:",
        /*32*/ "STR_GLOBALS:",
        /*33*/ "STR_RESTART:",
        /*34*/ "STR_NEW:",
        /*35*/ "STR_LANGS:",
        /*36*/ "LEV_STR:",
        /*37*/ "LEVEL_STRINGS:",
        /*38*/ "LEVEL_NUMBERS:",
        /*39*/ "STR_END:",
        /*40*/ "STR_WORKSHOP_HELP:"
    };
    /**
     * hintStrings[20] wrapped to the bubble width on the first bubble and kept. Its first line is
     * drawn in the corner of goal bubbles.
     */
    private static String[] puzzleHint;
    static int talkButtonState = 0;
    private static String headerLine1;
    private static String headerLine2;
    /**
     * Play-menu entries as last drawn, and handleInput reads the chosen entry from here. At level
     * 0 every entry past index 1 sits one index lower than in levelMenuItems.
     */
    private static String[] visibleLevelItems = null;
    /**
     * markers[0] closes the first greeting line.
     */
    private static String[] markers = {"!", "*"};
    /**
     * Mechanipedia description already wrapped by createMechIcon, with the lines that sit beside
     * the icon first.
     */
    private static String[] mechLines;
    /**
     * Frame counter for the about text. Auto-scroll starts once it passes 30, so setting it to 0
     * restarts that delay.
     */
    private static int shopPage = 0;
    /**
     * Current talk bubble, or -1 for none; changed through setTalkCase.
     */
    public static int talkCase = -1;
    /**
     * Typewriter counters advanced by drawTalkBubble; the bubble still draws every line.
     */
    public static int talkCharIndex = 0;
    private static int typeTimer = 0;
    /**
     * Number of bubble pages for the current case, set by drawTalkBubble.
     */
    public static int talkLineCount = 1;
    /**
     * Wrapped lines of the current bubble page. It is built once and kept until setTalkCase clears
     * it.
     */
    public static String[] talkWrapped = null;

    /**
     * Each image is loaded only while its field is null, so repeated calls keep the loaded images
     * and only redo the name, Game and string setup. Game.init runs before the loads and
     * Game.prepare after them.
     */
    public static void loadGameImages() {
        // Starts every session with an empty name buffer.
        resetNameEntry();

        Game.init();

        if (actIconsImage == null) {
            actIconsImage = loadImage("/act_icons.png");
        }
        if (backgroundImage == null) {
            backgroundImage = loadImage("/bg.png");
        }
        if (winImage == null) {
            winImage = loadImage("/winscreen.png");
        }
        if (pointerImage == null) {
            pointerImage = loadImage("/pointers.png");
        }
        if (robotsImage == null) {
            robotsImage = loadImage("/robots.png");
        }
        if (buttonsImage == null) {
            buttonsImage = loadImage("/buttons.png");
        }

        Game.prepare();

        TextRenderer.loadMenuStrings();
        // Twelve arrow frames are loaded. Of these, 0 and 1 are the selection arrows, 2 and 3 the
        // scroll arrows, and 4 and 5 the bubble pointers.
        arrowImages = new Image[12];
        TextRenderer.loadImageFrames("/arrows", new byte[12], arrowImages, 0);

        System.gc();
    }

    /**
     * Types 1, 2 and 3 pick their own files, and any other value picks the menu background. The
     * image always replaces GameCanvas.menuImage.
     */
    public static void loadScreenImage(int typeImage) {
        String path = "/menu.png";
        switch (typeImage) {
            case 1:
                path = "/logo.png";

                break;
            case 2:
                path = "/gf_logo.png";
                break;
            case 3:
                path = "/splash.png";
                break;
            default:
                break;
        }
        GameCanvas.menuImage
                = loadImage(path);
        DebugLog.trace("Can.iMenu = "+path);
    }
    /**
     * Drops the menu image so it can be collected.
     */
    public static void clearScreenImage() {
        GameCanvas.menuImage = null;
        System.gc();
    }

    /**
     * Draws the background, then the screen for the current state, plus its soft-key tabs where
     * the case asks for them.
     */
    public static void drawScreen(Graphics g) {
        // A player name equal to "Amoeba" sets levelProgress to 60 on every repaint. 60 is above
        // every tier boundary, so all tier lists and the workshop open.
        if (mechName.equals("Amoeba")) {
            levelProgress = 60;
        }
        // In-level screens and the win screen draw the level background, except the background
        // picker, which draws its own. The framed panel is centred at y 20 on every screen except
        // the picker and the win screen.
        if (compactLayout || editMode || state == 56) {
            if (state != 54) {
                g.drawImage(GameCanvas.levelBackground, 0, 0, 0);
            }
            if (state != 56 && state != 54) {
                g.drawImage(backgroundImage, (176 - backgroundImage.getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);
            }
        } else if (GameCanvas.menuImage != null) {
            g.drawImage(GameCanvas.menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        switch (state) {

            case 0: //main menu

                drawTalkList(g, talkTable[0], true);
                drawSideTabs(g, 0, 2);
                break;

            case 1:

                drawScrollableMenu(g, talkTable[1]);
                drawSideTabs(g, 0, 2);
                break;

            case 2: //options menu

                TextRenderer.drawScrollingText(talkTable[2][0], g, 0,
                        (compactLayout)
                        ? 31
                        : 53,
                        2, true, true, 1);

                // Builds display rows such as "label: On". Rows 1 to 4 read optionToggles[0] to
                // [3] through toggleLabels[0] and [1].
                String[] optionsTable = new String[talkTable[2].length];
                optionsTable[0] = talkTable[2][0];

                for (int i = 1; i < talkTable[2].length; i++) {

                    if (i - 1 < optionToggles.length) {
                        optionsTable[i] = talkTable[2][i] + ": " + ((optionToggles[i - 1])
                                ? toggleLabels[0]
                                : toggleLabels[1]);
                    }

                    // Row 5 shows the language as the part of languageNames[languageIndex] after
                    // '_'. With no '_', indexOf gives -1 and the whole name is shown.
                    if (i - 1 == 4) {
                        int index = languageNames[languageIndex].indexOf('_');
                        optionsTable[i] = talkTable[2][i] + ": " + languageNames[languageIndex].substring(index + 1);
                    }
                }

                int optionsBlockY = (compactLayout) ? GameConfig.compactScrollStartY : GameConfig.scrollStartY;
                // Centres the rows above the buttons. With a start y of 80, seven entries, a 12 px
                // font and the 28 px margin: (204 - 80 - 84 - 28) / 2 = 6.
                int optionsSpacing = (204 - optionsBlockY - optionsTable.length * TextRenderer.mediumFontHeight - ((compactLayout) ? 32 : 28)) / 2;
                int curY2 = optionsBlockY + optionsSpacing;
                // The compact layout leaves out the last row (the language), matching the shorter
                // range that handleInput gives moveSelection there.
                for (int i = 1; i < ((compactLayout) ? optionsTable.length - 1 : optionsTable.length); i++) {

                    if (i == selectedIndex) {
                        // drawScrollItem adds one row per index, so passing curY2 less one row
                        // puts the arrows on row i, at curY2 + (i - 1) rows.
                        drawScrollItem(g, optionsTable, i, 1, curY2 - TextRenderer.mediumFontHeight);
                    }
                    TextRenderer.drawScrollingText(optionsTable[i], g, 0, curY2 + TextRenderer.mediumFontHeight * (i - 1), 1, (i == selectedIndex), false, 0);
                }
                drawSideTabs(g, 0, 2);
                break;

            case 3:

                drawCreditsText(g, talkTable[3], 1);
                drawSideTabs(g, 0, 3);
                break;

            case 4: //Mechanipedia

                drawMechPage(g);
                break;
            case 7:
                drawNameEntry(g, mechName, enterNameTexts);
                break;

            case 8:
                drawAboutText(g, infoLabels);
                drawSideTabs(g, 8, 2);
                break;

            case 10:
                drawTalkList(g, inGameMenuItems, false);
                break;
            case 12:
                drawObjectGrid(g);
                break;

            case 14:

                drawControlsList(g);
                drawSideTabs(g, 8, 2);
                break;

            case 17: //play menu

                // On the first level the second entry of the menu is left out
                if (Game.level == 0) {
                    // Entry 0 (the title) is copied first, then entries 2 onward move down one
                    // place.
                    visibleLevelItems = new String[levelMenuItems.length - 1];

                    visibleLevelItems[0] = levelMenuItems[0];
                    for (int i = 2; i < levelMenuItems.length; i++) {
                        visibleLevelItems[i - 1] = levelMenuItems[i];
                    }
                } else {
                    visibleLevelItems = levelMenuItems;
                }
                drawTalkList(g, visibleLevelItems, false);
                drawSideTabs(g, 0, 2);
                break;

            // A workshop puzzle with goals gets the save question, and one without goals gets the
            // goal warning in the smaller font. drawCreditsText adds the buttons for this state.
            case 18:
                if (Game.hasGoals()) {
                    drawCreditsText(g, confirmSaveTexts, 1);
                } else {
                    drawCreditsText(g, confirmGoalTexts, 0);
                }
                break;

            case 19:
                drawNameEntry(g, talkName, levelNameTexts);
                break;

            case 20:
                drawTalkList(g, communityItems, false);
                drawSideTabs(g, 0, 2);
                break;

            case 21:

                drawCreditsText(g, communityAboutTexts, 1);
                drawSideTabs(g, 8, 2);
                break;

            case 22:

                drawCreditsText(g, fansiteItems, 1);
                drawSideTabs(g, 0, 2);
                break;

            case 23:

                drawCreditsText(g, gameItems, 1);
                drawSideTabs(g, 8, 2);
                break;

            case 25:
                drawTalkList(g, mechMenuItems, false);
                drawSideTabs(g, 0, 2);
                break;

            case 26:

                drawTalkList(g, loadLevelItems, false);
                drawSideTabs(g, 0, 2);
                break;

            case 31:

                drawCreditsText(g, objectHelpTexts, 1);
                drawSideTabs(g, 8, 2);
                break;

            case 32:
                drawWrappedText(g, workshopItems);
                drawSideTabs(g, 8, 2);
                break;
            case 33:
                drawCreditsText(g, restartTexts, 1);
                drawSideTabs(g, 0, 2);
                break;

            case 34:
                // At level 0, unless all levels are unlocked, the new-game screen draws nothing.
                if (Game.level == 0 && levelProgress != maxLevels) {
                    break;
                }
                TextRenderer.drawScrollingText(newGameTexts[0], g, 0, 53, 2, true, false, 1);
                // The three new-game lines are centred vertically in the space under the title.
                int sp = (176 - 3 * TextRenderer.mediumFontHeight - 53 - TextRenderer.largeFontHeight) / 2;
                TextRenderer.drawScrollingText(newGameTexts[1], g, 0, 53 + TextRenderer.largeFontHeight + sp, 1, true, false, 2);
                TextRenderer.drawScrollingText(newGameTexts[2], g, 0, 53 + TextRenderer.largeFontHeight + sp + TextRenderer.mediumFontHeight, 1, true, false, 3);
                TextRenderer.drawScrollingText(newGameTexts[3], g, 0, 53 + TextRenderer.largeFontHeight + sp + 2 * TextRenderer.mediumFontHeight, 1, true, false, 4);
                drawSideTabs(g, 0, 3);
                break;

            case 35:

                drawTalkList(g, languageMenuItems, false);
                drawSideTabs(g, 0, 8);
                break;

            case 40:
                drawWrappedText(g, workshopHelpTexts);
                drawSideTabs(g, 8, 2);
                break;

            case 52:

                drawPagedList(g, savedNames, 0, savedCount);
                if (savedCount != 0) {
                    drawSideTabs(g, 0, 2);
                } else {
                    drawSideTabs(g, 8, 2);
                }
                break;

            case 54:
                drawBackgroundPicker(g);
                break;

            case 55:
                TextRenderer.drawScrollingText(toggleLabels[3], g, 0, 53 + (123 - TextRenderer.mediumFontHeight) / 2 - TextRenderer.mediumFontHeight, 1, true, false, 1);
                TextRenderer.drawScrollingText(toggleLabels[4], g, 0, 53 + (123 - TextRenderer.mediumFontHeight) / 2, 1, true, false, 2);
                drawSideTabs(g, 0, 3);
                break;
            case 56:
                drawSideTabs(g, 0, 6);
                g.drawImage(winImage, (176 - winImage.getWidth()) / 2, (204 - winImage.getHeight()) / 2, 0x14);
                if (talkCase != -1) {
                    showTalkBubble = drawTalkBubble(g);
                }
                break;

            case 57: //first tier list of played before levels

                // Tier one shows levelProgress entries, capped at tierOneCount.
                drawPagedList(g, levelNames, 0, (levelProgress > tierOneCount) ? tierOneCount : levelProgress);
                drawSideTabs(g, 0, 2);
                break;
            case 58: //second tier list of played before levels

                // The second tier starts at index tierOneCount in levelNames. Progress of
                // tierOneCount or less leaves it empty.
                drawPagedList(g, levelNames, tierOneCount, (levelProgress > tierOneCount) ? (levelProgress - tierOneCount) : 0);
                if (levelProgress > tierOneCount) {
                    drawSideTabs(g, 0, 2);
                } else {
                    drawSideTabs(g, 8, 2);
                }
                break;
            case 59: //third tier list of played before levels

                // Tier three starts at index 30 and shows what progress has reached beyond 30.
                // With progress 34 it lists entries 30 to 33.
                drawPagedList(g, levelNames, tierTwoCount + tierOneCount, (levelProgress > tierOneCount + tierTwoCount) ? (levelProgress - tierOneCount - tierTwoCount) : 0);
                if (levelProgress > tierOneCount + tierTwoCount) {
                    drawSideTabs(g, 0, 2);
                } else {
                    drawSideTabs(g, 8, 2);
                }
                break;

            case 60://fourth tier list of played before levels

                // Tier four starts at index 46. Its count has no cap here; the cap by
                // tierFourLimit applies only to the selection in handleInput.
                drawPagedList(g, levelNames, tierThreeCount + tierTwoCount + tierOneCount, (levelProgress > tierOneCount + tierTwoCount + tierThreeCount) ? (levelProgress - tierOneCount - tierTwoCount - tierThreeCount) : 0);
                if (levelProgress > tierOneCount + tierTwoCount + tierThreeCount) {
                    drawSideTabs(g, 0, 2);
                } else {
                    drawSideTabs(g, 8, 2);
                }
                break;
            case 71:
                drawWorkShopHello(g);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the number before the first '_': "17_Play" gives 17. With no '_' it returns -1. A
     * prefix that is not a number, including an empty one as in "_Play", makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int parseLeadingInt(String line) {
        int index;
        int result = -1;
        if ((index = line.indexOf('_')) != -1) {
            result = Integer.parseInt(line.substring(0, index));
        }
        return result;
    }

    /**
     * Draws a vertical menu. With drawHeader it shows the two greeting lines and lists every entry
     * from index 0 in the large font. Without it, entry 0 is the title and the entries from 1 are
     * the items.
     */
    private static void drawTalkList(Graphics g, String[] menuItems, boolean drawHeader) {
        int textY = 0;
        int labelY = 0;
        // The greeting lines are rebuilt on every call, so a name change shows on the next
        // repaint.
        if (mechName.charAt(0) == '?') {
            headerLine1 = headerLabels[0] + " " + headerLabels[3] + markers[0];
            headerLine2 = headerLabels[1] + " " + headerLabels[3] + headerLabels[2];
        } else {
            headerLine1 = headerLabels[0] + " " + mechName + markers[0];
            headerLine2 = headerLabels[1] + " " + mechName + headerLabels[2];
        }
        if (drawHeader) {
            TextRenderer.drawScrollingText(headerLine1, g,
                    (176 - TextRenderer.getTextWidth(headerLine1, 1, false)) / 2,
                    53, 1, true, false, 1);

            TextRenderer.drawScrollingText(headerLine2, g,
                    (176 - TextRenderer.getTextWidth(headerLine2, 0, false)) / 2,
                    53 + TextRenderer.largeFontHeight, 0, true, false, 2);
        }
        if (!drawHeader) {
            if (!compactLayout && !editMode && state != 10) {

                TextRenderer.drawScrollingText(menuItems[0], g, 0, 53, 2, true, false, 3);

                // Centres the items under the title. With five entries, a 12 px medium font and a
                // 16 px large font: 26 + (176 - 48 - 16) / 2 = 82.
                textY = 26 + (176 - (menuItems.length - 1) * TextRenderer.mediumFontHeight - TextRenderer.largeFontHeight) / 2;

            } else {

                TextRenderer.drawScrollingText(menuItems[0], g, 0, 31, 2, true, false, 3);

                labelY = 31 + TextRenderer.largeFontHeight;
                // In the compact layout the items are centred between the title and the 32 px
                // button margin, starting from just below the title.
                textY = labelY + ((204 - (menuItems.length - 1) * TextRenderer.mediumFontHeight - 32 - labelY) / 2
                        - TextRenderer.largeFontHeight);
            }
        } else {
            // The greeting menu starts at a fixed GameConfig.menuStart below y 53.
            textY = GameConfig.menuStart + 53;
        }
        for (int i = ((drawHeader) ? 0 : 1); i < menuItems.length; i++) {
            int yShift = 0;
            int xShift = 0;
            // The header menu items wobble by a fixed offset pattern
            if (drawHeader) {
                // Each item takes the next offset pair, so the pattern shifts from one repaint to
                // the next.
                yShift = blinkFrames[patternIndex];
                xShift = blinkPattern[patternIndex];
                patternIndex++;

                if (patternIndex == blinkPattern.length) {
                    patternIndex = 0;
                }
            }

            // The highlight arrows are drawn before the item text, so the text sits on top.
            if (i == selectedIndex) {
                drawScrollItem(g, menuItems, i, (drawHeader) ? 2 : 1, textY);
            }
            // Item i is drawn i rows below textY, so in title mode the first item, at index 1,
            // sits one row down.
            TextRenderer.drawScrollingText(menuItems[i], g, xShift, textY + yShift + i * ((drawHeader) ? TextRenderer.largeFontHeight : TextRenderer.mediumFontHeight), (drawHeader) ? 2 : 1, i == selectedIndex, true, 0);
        }
        // The language screen draws its own tabs (8 and none on the left) in drawScreen, so they
        // are not drawn here.
        if (state != 35){
             drawSideTabs(g, 0, 2);
        }
    }

    /**
     * Draws the selection arrows for item i, where startY is the y of item 0. While a slide runs,
     * the arrows move from the neighbour the selection came from (the item above after moving
     * down) and scrollStep advances. After three frames the plain arrows return. During a slide i
     * - 1 or i + 1 must be a valid index.
     */
    private static void drawScrollItem(Graphics g, String[] menuItems, int i, int font, int startY) {
        int step = TextRenderer.getFontHeight(font);
        if (scrollAnimating) {

            if (scrollDown) {
                drawSlideText(g, menuItems[i - 1], menuItems[i], startY + step * (i - 1), scrollDown, font, scrollStep);
            } else {
                drawSlideText(g, menuItems[i + 1], menuItems[i], startY + step * (i + 1), scrollDown, font, scrollStep);
            }

            scrollStep++;
            if (scrollStep == 3) {
                scrollAnimating = false;
                scrollStep = 0;
            }

        } else {
            // Lifting the arrows by 2 px lines them up with the text baseline.
            drawArrows(g, menuItems[i], 0, startY + step * i - 2, font);
        }
    }

    /**
     * Draws entry 0 as a title and entry 1 wrapped at 110 px in the small font, starting
     * scrollOffset lines into the text. It then sets the scroll flags from what fitted.
     */
    private static void drawWrappedText(Graphics g, String[] items) {
        GameConfig.itemWidth = 110;
        int labelY = (compactLayout) ? 31 : 53;
        TextRenderer.drawScrollingText(items[0], g, 0,
                labelY, 2, true, false, 1);

        String[] wrappedText = TextRenderer.wrapText(items[1], 0, GameConfig.itemWidth);
        int startY = (compactLayout) ? GameConfig.compactScrollStartY : GameConfig.scrollStartY;
        int endY = (compactLayout) ? GameConfig.scrollBottomY : GameConfig.scrollEndY;
        int curY = 0;

        drawScrollArrows(g, startY, endY + 8);
        int stringHeight = TextRenderer.smallFontHeight;
        int i = scrollOffset;
        // Stops at the end of the text or when the next line would pass endY. The loop counts
        // small-font heights, but the lines are placed one pixel further apart than that.
        for (; i < wrappedText.length && curY + stringHeight < endY; curY += TextRenderer.smallFontHeight, i++) {

            TextRenderer.drawStyledText(wrappedText[i], g, (compactLayout)
                    ? GameConfig.innerX
                    : 35,
                    startY + (TextRenderer.smallFontHeight + 1) * (i - scrollOffset) + arrowImages[3].getHeight(),
                    0);
        }

        // Lines left over mean the text can scroll down, and any offset above 0 means it can
        // scroll up.
        if (i < wrappedText.length) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        if (scrollOffset > 0) {
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }
        GameConfig.itemWidth = 110;
    }

    /**
     * Draws the left and right selection arrows around text centred on the 176 px width. Widths
     * above 136 are capped so the arrows stay on screen. dX moves both arrows outward, or inward
     * when negative. Example: width 80 with dX and offsetX at 0 puts the left arrow's right edge
     * at 48 and the right arrow's left edge at 128.
     */
    private static void drawArrows(Graphics g, String text, int dX, int startY, int font) {
        // The arrows sit half a font height below startY.
        int arrowY = TextRenderer.getFontHeight(font) / 2;

        int arrowBlockWidth = TextRenderer.getTextWidth(text, font, true);

        if (arrowBlockWidth > 136) {
            arrowBlockWidth = 136;
        }
        g.drawImage(arrowImages[0], (176 - arrowBlockWidth) / 2 - dX - GameConfig.offsetX, startY + arrowY, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(arrowImages[1], (arrowBlockWidth + 176) / 2 + dX + GameConfig.offsetX, startY + arrowY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws one slide frame: the arrows surround text, the item being left, and are shifted toward
     * the width of selectedText by dX sixths of the width difference, and vertically by dX thirds
     * of a font height. Example: widths 100 and 70 give deltaX -5, so the left arrow edge moves
     * 38, 43, 48 over the three frames before the plain arrows settle at 53.
     */
    private static void drawSlideText(Graphics g, String text, String selectedText, int startY, boolean backScroll, int font, int dX) {
        int arrowY = TextRenderer.getFontHeight(font) / 3;

        int yShift = 0;
        TextRenderer.resetScroll(yShift);
        int arrowBlockWidth = TextRenderer.getTextWidth(text, font, true);
        int selectedBlockWidth = TextRenderer.getTextWidth(selectedText, font, true);

        if (arrowBlockWidth > 136) {
            arrowBlockWidth = 136;
        }
        if (selectedBlockWidth > 136) {
            selectedBlockWidth = 136;
        }
        int deltaX = -(arrowBlockWidth - selectedBlockWidth) / 6;
        // backScroll true moves the arrows down toward the next row, and false moves them up.
        if (backScroll) {
            drawArrows(g, text, dX * deltaX, startY + dX * arrowY - 2, font);

        } else {
            drawArrows(g, text, dX * deltaX, startY - dX * arrowY - 2, font);
        }
    }

    /**
     * Scrolling list with a title. It shows at most visibleCount rows, and once the selection
     * passes the first page the window moves so the selection sits on the last visible row.
     */
    private static void drawScrollableMenu(Graphics g, String[] menuItems) {
        int firstVisibleIndex = 1;
        TextRenderer.drawScrollingText(menuItems[0], g, 0,
                (compactLayout) ? 31 : 53,
                2, true, false, 1);
        int listHeight = (compactLayout) ? GameConfig.scrollBottomY : GameConfig.scrollEndY;
        int visibleCount = listHeight / TextRenderer.mediumFontHeight;

        // Example: visibleCount 6 and selectedIndex 8 give firstVisibleIndex 3, so the rows show
        // entries 3 to 8.
        if (selectedIndex - 1 >= visibleCount) {
            firstVisibleIndex = selectedIndex - visibleCount + 1;
        }

        int visibleRows = Math.min(menuItems.length - 1, visibleCount);
        int listStartY = ((compactLayout) ? GameConfig.compactScrollStartY + 4 : GameConfig.scrollStartY) + 5;

        for (int row = 0; row < visibleRows; row++) {

            if (row + firstVisibleIndex == selectedIndex) {
                if (scrollAnimating) {

                    if (scrollDown) {
                        drawSlideText(g, menuItems[row + firstVisibleIndex - 1],
                                menuItems[row + firstVisibleIndex],
                                listStartY + TextRenderer.mediumFontHeight * (row - 1),
                                scrollDown, 1, scrollStep);
                    } else {
                        // Once the window has moved, an upward slide draws a single frame at step
                        // 3 and then ends.
                        if (selectedIndex >= visibleCount) {
                            scrollStep = 3;
                        }
                        drawSlideText(g, menuItems[row + firstVisibleIndex + 1],
                                menuItems[row + firstVisibleIndex],
                                listStartY + TextRenderer.mediumFontHeight * (row + 1),
                                scrollDown, 1, scrollStep);
                    }

                    scrollStep++;
                    if (scrollStep >= 3) {
                        scrollAnimating = false;
                        scrollStep = 0;
                    }
                } else {
                    drawArrows(g, menuItems[row + firstVisibleIndex],
                            0, listStartY + TextRenderer.mediumFontHeight * row - 2, 1);
                }
            }
            TextRenderer.drawScrollingText(menuItems[row + firstVisibleIndex], g, 0, listStartY + TextRenderer.mediumFontHeight * row, 1,

                    (row + firstVisibleIndex == selectedIndex), true, 0);
        }

        // More entries remain below the window exactly when the list is longer than
        // firstVisibleIndex plus visibleCount.
        if (menuItems.length - firstVisibleIndex > visibleCount) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        if (firstVisibleIndex == 1) {
            canScrollUp = false;
        } else {
            canScrollUp = true;
        }

        drawScrollArrows(g, listStartY - 4, listHeight + 8);
    }

    /**
     * Draws text[0] as a title and wraps text[1] at GameConfig.itemWidth using font 1 widths, then
     * draws the lines in the given font.
     */
    private static void drawCreditsText(Graphics g, String[] text, int font) {
        int labelY = (compactLayout) ? 31 : 53;
        TextRenderer.drawScrollingText(text[0], g, 0, labelY, 2, true, false, 1);

        String[] lines = TextRenderer.wrapText(text[1], 1, GameConfig.itemWidth);

        int startY = 0;

        if (compactLayout) {
            // The compact layout centres the block in 141 px below y 31. With four lines of 12 px:
            // 31 + (141 - 36) / 2 = 83.
            startY = 31 + (141 - (lines.length - 1) * TextRenderer.getFontHeight(font)) / 2;
        } else {
            // The full layout uses a fixed start that depends only on GameConfig.menuStart,
            // whatever the number of lines.
            startY = 53 + (151 - GameConfig.menuStart - 28) / 2 + 10;
        }
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawScrollingText(lines[i], g, 0, startY + TextRenderer.getFontHeight(font) * i, font, true, false, 0);
        }
        // The save confirm shows its buttons here. Its own case in drawScreen does not draw
        // them.
        if (state == 18) {
            drawSideTabs(g, 0, 3);
        }
    }

    /**
     * Draws a Mechanipedia page: the list title, the entry name, then the icon and the lines
     * prepared by createMechIcon, all moved up by scrollOffset small-font lines. createMechIcon
     * must have run for the current selection, because this reads mechImage and mechLines.
     */
    private static void drawMechPage(Graphics g) {

        int posX = (!compactLayout && !editMode) ? 35 : GameConfig.innerX;
        int posY = ((!compactLayout && !editMode) ? GameConfig.scrollStartY : GameConfig.compactScrollStartY) + TextRenderer.mediumFontHeight + 7;
        int textWidth = 176 - posX * 2;
        int textHeight = ((!compactLayout && !editMode) ? GameConfig.scrollEndY : GameConfig.scrollBottomY) - TextRenderer.mediumFontHeight - 7;

        TextRenderer.drawScrollingText(talkTable[1][0], g, 0, (!compactLayout && !editMode) ? 53 : 31,
                2, true, false, 1);

        TextRenderer.drawScrollingText(talkTable[1][selectedIndex], g, 0, ((!compactLayout && !editMode) ? 53 : 31) + TextRenderer.largeFontHeight + 7,
                1, true, true, 2);
        // imgRows is how many whole small-font lines the icon spans, and textRows the leftover
        // pixel height below the last of them.
        int imgRows = mechImage.getHeight() / TextRenderer.smallFontHeight;
        int textRows = mechImage.getHeight() % TextRenderer.smallFontHeight;

        // Lines that fit once the leftover pixels and a 5 px margin are taken off the text area.
        int maxRows = (textHeight - textRows - 5) / TextRenderer.smallFontHeight;

        // Clips to the text column so the icon and the lines scrolled above posY are cut off.
        g.setClip(posX, posY, textWidth, 204);
        mechScrollY = posY - ((scrollOffset) * TextRenderer.smallFontHeight);
        g.drawImage(mechImage, posX, mechScrollY, Graphics.TOP | Graphics.LEFT);
        int rowsToDraw = 0;

        // No more side lines are drawn than createMechIcon prepared.
        if (imgRows > mechLines.length) {
            imgRows = mechLines.length;
        }
        // Lines beside the icon first, then full-width lines below it
        for (int i = scrollOffset; i < imgRows; i++) {
            TextRenderer.drawStyledText(mechLines[i], g, posX + 5 + mechImage.getWidth(), 5 + g.getClipY() + (i - scrollOffset) * (TextRenderer.smallFontHeight + 1), 0);
            rowsToDraw++;
        }

        // Full-width lines start after the icon's rows, or at scrollOffset once the icon has
        // scrolled past them.
        int nextYIndex = Math.max(scrollOffset, imgRows);

        // Fills the rows the side lines left free, without running past the end of mechLines.
        int maxRowsLeft = Math.min(maxRows - rowsToDraw, mechLines.length - nextYIndex);

        for (int i = nextYIndex; i < nextYIndex + maxRowsLeft; i++) {
            // Full-width lines are pushed down by textRows so they start below the icon's bottom
            // edge.
            TextRenderer.drawStyledText(mechLines[i], g, posX, textRows + 5 + posY + (i - scrollOffset) * (TextRenderer.smallFontHeight + 1), 0);
        }
        g.setClip(0, 0, 176, 204);
        // Scrolling down stays possible while the lines from scrollOffset on are more than the
        // rows that fit.
        if (mechLines.length - scrollOffset > maxRows) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        if (scrollOffset == 0) {
            canScrollUp = false;
        } else {
            canScrollUp = true;
        }
        drawScrollArrows(g, posY, textHeight + 2);
        drawSideTabs(g, 8, 2);
    }

    /**
     * Switches the bubble to newCase and restarts it at page 0 with the wrap cache and typewriter
     * position cleared. While case 2, 3 or 6 is shown, only -1 can replace it. Setting the case
     * already shown changes nothing, so its page is kept.
     */
    public static void setTalkCase(int newCase) {
        if (newCase != talkCase) {
            if ((talkCase == 2 || talkCase == 3 || talkCase == 6)
                    && newCase != -1) {
                return;
            }
            talkWrapped = null;
            talkCase = newCase;
            talkStep = 0;
            System.out.println("setTalkCase");
            talkCharIndex = 0;
        }

    }

    /**
     * Moves selectedIndex within firstIndex to items - 1 when up or down is held and starts the
     * slide. Moving down past the end wraps to firstIndex, and up past firstIndex wraps to items -
     * 1, both without animation. Example: firstIndex 1, items 5, selection 4: down gives 5, equal
     * to items, so the selection becomes 1.
     */
    private static void moveSelection(int firstIndex, int items) {

        // The saved list ignores movement while it is empty.
        if (state == 52 && items == 0) {
            return;
        }
        if (keyDownPressed) {
            // With items 0 the index stays where it is, but the animation flags are still set.
            if (items != 0) {
                selectedIndex++;
            }
            scrollAnimating = true;
            scrollDown = true;
            if (selectedIndex == items) {
                
                selectedIndex = firstIndex;
                scrollAnimating = false;
                return;
            }
        } else if (keyUpPressed) {

            scrollAnimating = true;
            scrollDown = false;
            if (items != 0) {
                selectedIndex--;
            }
            if (selectedIndex == firstIndex - 1) {
                selectedIndex = items - 1;
                scrollAnimating = false;
            }

        }
    }

    /**
     * Changes the screen and calls TextRenderer.resetScroll(-1). selectedIndex and scrollOffset
     * are left for the caller to set.
     */
    public static void setState(int newState) {
        TextRenderer.resetScroll(-1);
        state = newState;

    }

    /**
     * Acts only while back is held. It moves to newState, selects index there, and clears both
     * scroll offsets. Callers pass the entry to select on the screen they return to.
     */
    private static void changeStateIfPressed(int newState, int index) {
        if (keyBackPressed) {
            setState(newState);
            selectedIndex = index;
            scrollOffset = 0;
            mechScrollSub = 0;
        }
    }

    /**
     * Records a key press (flag true) or release. Codes 50, 52, 54 and 56 are the MIDP number keys
     * 2, 4, 6 and 8, and they share flags with the negative direction codes. -20, -21 and -22 set
     * select, confirm and back.
     */
    public static void setKeyState(int keyCode, boolean flag) {

        switch (keyCode) {

            case 50:
                keyUpPressed = flag;
                break;

            case 56:
                keyDownPressed = flag;
                break;

            case 52:
                keyLeftPressed = flag;
                break;

            case 54:
                keyRightPressed = flag;
                break;

            case -22:
                keyBackPressed = flag;
                break;

            case -21:
                keyConfirmPressed = flag;
                break;

            case -20:
                keySelectPressed = flag;
                break;

            case -1:
                keyUpPressed = flag;
                break;

            case -2:
                keyLeftPressed = flag;
                break;

            case -5:
                keyRightPressed = flag;
                break;

            case -6:
                keyDownPressed = flag;
                break;

            default:
                break;
        }

        // Releasing any key clears every flag, not only the released one.
        if (!flag) {
            keyDownPressed = false;
            keySelectPressed = false;
            keyLeftPressed = false;
            keyRightPressed = false;
            keyUpPressed = false;
            keyConfirmPressed = false;
            keyBackPressed = false;
        }
    }

    /**
     * Applies the held flags and the raw key code to the current screen. On most lists key 53, the
     * '5' key, confirms like select; 35 is '#' and 42 is '*'. Confirm and back are cleared at the
     * end, so one press acts once, while the direction flags stay set until a release.
     */
    public static void handleInput(int key) {

        switch (state) {

            case 0: //Main menu
                moveSelection(0, talkTable[state].length);
                changeStateIfPressed(3, 0);

                // The chosen entry's numeric prefix gives the next state.
                if (keyConfirmPressed || keySelectPressed || key == 53) {

                    setState(parseLeadingInt(talkTable[state][selectedIndex]));
                    // Opening the options screen takes a snapshot of the toggles.
                    if (state == 2) {

                        for (int i = 0; i < optionToggles.length; i++) {
                            savedOptions[i] = optionToggles[i];
                        }
                    }
                    lastMenuIndex = selectedIndex;

                    // The screens reached from the main menu open on their first item, at index 1
                    // below the title.
                    if (state != 0) {
                        selectedIndex = 1;
                    }
                    if (state == 8) {
                        shopPage = 0;
                    }

                }

                // '#' clears the player name and reopens name entry before the main menu.
                if (key == 35) {
                    nameEntryFirst = true;
                    mechName = "?";
                    resetNameEntry();
                    setState(7);
                }

                break;

            case 1:
                moveSelection(1, talkTable[state].length);
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    editMode = false;
                    setState(4);
                    // The entry's prefix is the object type, and createMechIcon then prepares the
                    // page for the selected entry.
                    iconIndex = parseLeadingInt(talkTable[1][selectedIndex]);
                    createMechIcon();
                    lastMenuIndex = selectedIndex;
                }
                // Back returns to state 25 on its entry 3.
                changeStateIfPressed(25, 3);

                break;

            case 2: //Options menu
                // The compact options screen has one row fewer.
                moveSelection(1, (compactLayout) ? talkTable[state].length - 1 : talkTable[state].length);

                // Back does not change state here; it asks the canvas for action 8 instead.
                if (keyBackPressed) {
                    GameCanvas.pendingAction = 8;
                    setState(2);
                    GameCanvas.actionRequested = true;
                }

                if (keyLeftPressed) {

                    // selectedIndex - 1 is the toggle index, and index 4 is the language row.
                    switch (selectedIndex - 1) {

                        case 0:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;

                        case 1: //Music

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            // Turning music on loops sound 4, except in the compact layout; any
                            // other result stops the sound.
                            if (optionToggles[1] && !compactLayout) {
                                SoundPlayer.play(4, true);
                            } else {
                                SoundPlayer.stop();
                            }
                            break;

                        case 2:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;

                        case 3:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;

                        case 4: //Language

                            // Left steps languages backwards, wrapping from 0 to the last one,
                            // then reloads the strings.
                            languageIndex--;

                            if (languageIndex == -1) {
                                languageIndex = languageNames.length - 1;
                            }

                            TextRenderer.loadMenuStrings();
                            break;

                        default:
                            break;
                    }
                }
                // Confirm, select and right toggle like left does, but step languages forward,
                // wrapping to 0 after the last.
                if (keyConfirmPressed || keyRightPressed || keySelectPressed || key == 53) {

                    switch (selectedIndex - 1) {

                        case 0:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;
                        case 1: //Music

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            if (optionToggles[1] && !compactLayout) {
                                SoundPlayer.play(4, true);
                            } else {
                                SoundPlayer.stop();
                            }
                            break;
                        case 2:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;
                        case 3:

                            optionToggles[selectedIndex - 1]
                                    = !optionToggles[selectedIndex - 1];

                            break;
                        case 4: //Language

                            languageIndex++;

                            if (languageIndex == languageNames.length) {
                                languageIndex = 0;
                            }

                            TextRenderer.loadMenuStrings();
                            break;

                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Back returns to the main menu on entry 4.
                changeStateIfPressed(0, 4);

                // Confirm saves progress, drops any pending action, stops sound and moves to state
                // 51.
                if (keyConfirmPressed) {
                    Game.saveProgress();
                    setState(51);
                    nameCursor = 0;
                    Game.cancelAction();
                    SoundPlayer.stop();
                }

                break;

            case 4: //Mechanipedia item page

                // Scrolling follows the flags drawMechPage set on the previous frame.
                if (keyDownPressed) {
                    if (canScrollDown) {
                        scrollOffset++;
                    }
                }
                if (keyUpPressed) {
                    if (canScrollUp) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                }
                // Back returns to the game when the page was opened from the in-game menu, and
                // otherwise to the list with the same entry selected.
                if (keyBackPressed) {
                    if (editMode) {
                        changeStateIfPressed(50, 1);
                        editMode = false;
                    } else {
                        changeStateIfPressed(1, selectedIndex);
                    }

                    scrollOffset = 0;
                    canScrollDown = false;
                    canScrollUp = false;
                }

                break;

            case 7:
                // Every key goes to updateNameEntry first. Confirm then accepts any name other
                // than "?", clears the buffer, and returns to the main menu through action 8.
                updateNameEntry(key, mechName);
                if ((keyConfirmPressed || keySelectPressed) && !mechName.equals("?")) {
                    resetNameEntry();
                    nameEntryFirst = false;
                    GameCanvas.pendingAction = 8;
                    GameCanvas.inGame
                            = false;
                    setState(0);

                }
                break;

            case 8:

                changeStateIfPressed(0, 3);
                break;

            case 10: //in-game menu

                // Opening this menu drops any star action still in progress.
                if (Game.starTwoPending || Game.starOnePending) {
                    Game.cancelAction();
                }

                // Back returns to the game and recomputes the selected entity and whether it can
                // be placed.
                if (keyBackPressed) {
                    changeStateIfPressed(50, 1);

                    Game.selectedEntity = -1;
                    // Walks the entities until one is not an unowned type 17 or 18; -1 means none
                    // was found.
                    while ((Game.selectedEntity = Game.nextEntity(Game.selectedEntity)) != -1 && ((EntityManager.getType(Game.selectedEntity) == 18 || EntityManager.getType(Game.selectedEntity) == 17) && !EntityManager.isPlayerOwned(Game.selectedEntity))) {
                    }
                    if (Game.selectedEntity != -1) {
                        Game.canPlace = Game.checkPlacement();
                    }

                    // During a star action the placement check becomes a link check, against
                    // targetEntity once one is chosen.
                    if (Game.starOnePending) {
                        if (Game.targetEntity == -1) {
                            Game.canPlace = Linkage.canTakeLink(Game.selectedEntity);
                        } else {
                            Game.canPlace = Linkage.canLink(Game.targetEntity, Game.selectedEntity);
                        }
                    }

                    // The second star action also needs Game.checkStarPlacement to pass.
                    if (Game.starTwoPending) {
                        if (Game.targetEntity == -1) {
                            Game.canPlace = Linkage.canTakePair(Game.selectedEntity);
                        } else {
                            Game.canPlace = Linkage.canPairWith(Game.targetEntity, Game.selectedEntity);
                        }

                        if (Game.canPlace) {
                            Game.canPlace = Game.checkStarPlacement();
                        }
                    }
                    Game.refreshSelection();
                }
                moveSelection(1, inGameMenuItems.length);

                if (keyConfirmPressed || key == -20 || key == 53) {
                    setState(parseLeadingInt(inGameMenuItems[selectedIndex]));
                    if (state == 2) {

                        for (int i = 0; i < optionToggles.length; i++) {
                            savedOptions[i] = optionToggles[i];
                        }
                    }

                    // Opening the object grid also switches on editMode and recounts the cells.
                    if (state == 12) {
                        GameCanvas.objectMenuOpen = true;
                        editMode = true;
                        goalCount=0;
                        for (int i = 0; i < objectCounts.length; i++) {
                            if (Game.workshop || objectCounts[i][1] != 0) {
                                goalCount++;
                            }
                        }

                        // In tutorial stage 1 a non-empty grid shows hint 100, and otherwise the
                        // bubble is cleared.
                        if (Game.tutorialStage() == 1 && goalCount != 0) {
                            setTalkCase(100);
                        } else {
                            setTalkCase(-1);
                        }
                        // Starts on cell 4, the centre of a 3 by 3 page, when there are at least
                        // five cells, and otherwise on the last cell. With no cells the value is
                        // -1.
                        if (goalCount >= 5) {
                            selectedGoal = 4;
                        } else {
                            selectedGoal = goalCount - 1;
                        }
                        scrollOffset = 0;

                        // A star action that was not finished is refunded to its count.
                        if (Game.starTwoPending) {
                            objectCounts[starIndexB][1]++;
                            Game.starTwoPending = false;
                        }
                        if (Game.starOnePending) {
                            objectCounts[starIndexA][1]++;
                            Game.starOnePending = false;
                        }

                    }
                    // Entry 16 is not a screen of its own: it shows the goal bubble (case 4 in the
                    // workshop, case 0 otherwise) and returns to the game.
                    if (state == 16) {

                        if (Game.workshop) {
                            setTalkCase(4);
                            talkStep = 0;
                        } else {
                            setTalkCase(0);
                            // In tutorial stage 0 a goal bubble already past page 0 restarts at
                            // page 1.
                            if (Game.tutorialStage() == 0 && talkStep > 0) {
                                talkStep = 1;
                            }
                        }
                        setState(50);
                    }
                    // Any prefix other than 0 opens its screen on entry 1. Prefix 0 leaves the
                    // level.
                    if (state != 0) {
                        selectedIndex = 1;
                    } else {
                        setState(10);
                        selectedIndex = 0;
                        // In the workshop, a level with entities asks to save first (state 18),
                        // and an empty one goes straight back to the play menu.
                        if (Game.workshop) {
                            if (EntityManager.entityCount != 0) {
                                setState(18);

                            } else {
                                GameCanvas.pendingAction = 10;
                                GameCanvas.inGame = false;
                                compactLayout = false;
                                setState(17);
                                // At level 0 the play menu hides entry 1, so index 2 there is the
                                // same entry as index 3 otherwise.
                                selectedIndex = (Game.level == 0) ? 2 : 3;
                                compactLayout = false;
                                editMode = false;
                                if (optionToggles[1]) {
                                    SoundPlayer.play(4, true);
                                }
                            }
                        } else {
                            // Outside the workshop, leaving asks the canvas for action 6 and
                            // clears the play modes.
                            GameCanvas.pendingAction = 6;
                            GameCanvas.actionRequested = true;
                            Game.workshop = false;
                            Game.storyMode = replayingLevel = false;
                            Game.selectedEntity = -1;
                            if (optionToggles[1]) {
                                SoundPlayer.play(4, true);
                            }
                        }
                        Game.cancelAction();
                        setTalkCase(-1);
                    }
                }

                break;

            case 12: //Object grid

                // Picking needs at least one cell, and in the workshop no more than
                // GameConfig.maxObjects entities. Back works in every case.
                if (goalCount != 0 && (EntityManager.entityCount <= GameConfig.maxObjects || !Game.workshop) || keyBackPressed) {
                    if (keySelectPressed || keyBackPressed || keyConfirmPressed || key == 53) {
                        setState(50);
                        selectedIndex = 1;
                        if (!keyBackPressed && goalCount != 0 && (EntityManager.entityCount <= GameConfig.maxObjects || !Game.workshop)) {
                            Game.placing = true;

                            if (!Game.workshop) {
                                int index = -1;
                                // Finds the row of the selectedGoal-th shown cell by counting rows
                                // with a nonzero count, the same rows the grid shows. Example:
                                // counts 0, 2, 0, 1 with selectedGoal 1 stop at row 3.
                                for (int i = 0; i < objectCounts.length; i++) {

                                    if (objectCounts[i][1] != 0) {
                                        index++;
                                    }
                                    if (index == selectedGoal) {
                                        currentGoal = objectCounts[i][0];
                                        // Star types are not spent here; their count changes below
                                        // once the star action starts.
                                        if (currentGoal != 17 && currentGoal != 18) {
                                            objectCounts[i][1]--;
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // In the workshop every row is a cell, so selectedGoal is the row
                                // itself.
                                currentGoal = objectCounts[selectedGoal][0];
                            }

                            if (currentGoal != 17 && currentGoal != 18) {
                                // New objects appear centred on the point (88, 102); tutorial
                                // stage 8 puts them 70 px lower.
                                if (Game.tutorialStage() != 8) {
                                    Game.selectedEntity = EntityManager.spawn(currentGoal,
                                            88 - AnimationControl.getFrameWidth(currentGoal) / 2,
                                            102 - AnimationControl.getFrameHeight(currentGoal) / 2,
                                            true);
                                } else {
                                    Game.selectedEntity = EntityManager.spawn(currentGoal,
                                            88 - AnimationControl.getFrameWidth(currentGoal) / 2,
                                            102 - AnimationControl.getFrameHeight(currentGoal) / 2 + 70,
                                            true);
                                }
                                // The new entity is put in group 1 and its placement is checked
                                // right away, so the soft keys show whether it can be dropped.
                                EntityManager.setGroup(Game.selectedEntity, 1);
                                Game.canPlace = Game.checkPlacement();
                                Game.starTwoPending = false;
                                Game.starOnePending = false;
                                setTalkCase(-1);

                            } else {
                                // A star action needs at least one entity in the level; with none,
                                // nothing is picked.
                                if (EntityManager.entityCount > 0) {

                                    if (currentGoal == 17) {
                                        Game.starOnePending = true;
                                        objectCounts[starIndexA][1]--;
                                    } else if (currentGoal == 18) {
                                        Game.starTwoPending = true;
                                        objectCounts[starIndexB][1]--;
                                    }
                                    DebugLog.trace("return star");
                                    Game.selectedEntity
                                            = EntityManager.activeIndices[0];
                                    // findStar picks the entity to start from, and placement is
                                    // allowed unless it is type 19.
                                    if ((Game.selectedEntity = Game.findStar()) != -1) {
                                        Game.canPlace = EntityManager.getType(Game.selectedEntity) != 19;
                                    }
                                    Game.placing = false;
                                } else {
                                    Game.placing = false;
                                }
                            }
                        }

                        // Back restores the goal bubble at page 1 during tutorial stage 1, then
                        // reselects the first entity that is not type 17 or 18.
                        if (keyBackPressed) {
                            if (goalCount != 0 && Game.tutorialStage() == 1) {
                                setTalkCase(0);
                                talkStep = 1;
                            } else {
                                setTalkCase(-1);
                            }

                            Game.selectedEntity = -1;
                            do {
                                System.out.println("3333333");
                            } while ((Game.selectedEntity = Game.nextEntity(Game.selectedEntity)) != -1
                                    && (EntityManager.getType(Game.selectedEntity) == 18 || EntityManager.getType(Game.selectedEntity) == 17));
                        }

                        scrollOffset = 0;
                    }

                    // Right moves one cell. It scrolls a row when it enters a new row at cell 6 or
                    // later, unless that row is already on the last page. Example with 14 cells,
                    // where the last row starts at 12: moving 5 to 6 or 8 to 9 scrolls, moving 11
                    // to 12 does not, and 13 to 14 wraps to cell 0 with no scroll.
                    if (keyRightPressed) {
                        selectedGoal++;

                        if (goalCount >= 9 && selectedGoal >= 6 && (selectedGoal % 3 == 0) && selectedGoal + 2 < (goalCount - 1 - (goalCount - 1) % 3)) {
                            scrollOffset++;
                        }

                        if (selectedGoal == goalCount) {
                            selectedGoal = 0;
                            scrollOffset = 0;
                        }
                    }

                    if (keyLeftPressed) {
                        selectedGoal--;

                        // Left scrolls back a row when it leaves a row start into the row above,
                        // below a limit. With 14 cells the limit is 14 - 3 - 0 - 2 = 9, so 9 to 8
                        // scrolls back and 12 to 11 does not.
                        if (scrollOffset > 0 && goalCount >= 9 && (selectedGoal % 3 == 2)
                                && (selectedGoal < goalCount - 3 - ((goalCount % 3 == 0) ? 1 : 0) - (goalCount % 3))) {
                            scrollOffset--;
                        }

                        // Wrapping left jumps to the last cell and scrolls so the last row is at
                        // the bottom of the page. With 14 cells: 4 - 3 + 1 = 2.
                        if (selectedGoal == -1) {
                            selectedGoal
                                    = goalCount - 1;

                            scrollOffset = goalCount / 3 - 3 + ((goalCount % 3 == 0) ? 0 : 1);
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                    }

                    // Down moves one row. Example with 14 cells: 3 to 6 and 6 to 9 scroll, 9 to 12
                    // does not, and 12 to 15 or 11 to 14 wrap to the same column on the first row
                    // with the scroll at 0.
                    if (keyDownPressed) {
                        selectedGoal += 3;

                        if (selectedGoal < (goalCount - 1 - (goalCount - 1) % 3) && selectedGoal >= 6 && goalCount >= 9) {
                            scrollOffset++;
                        }

                        if (selectedGoal >= goalCount) {
                            selectedGoal %= 3;

                            scrollOffset = 0;
                        }
                    }

                    // Up moves one row. With 14 cells the limit is 14 - 3 - 2 - 0 = 9, so 9 to 6
                    // and 6 to 3 scroll back.
                    if (keyUpPressed) {
                        selectedGoal -= 3;

                        if (goalCount >= 9 && scrollOffset > 0 && (selectedGoal < (goalCount - 3 - (goalCount % 3) - ((goalCount % 3 == 0) ? 3 : 0)))) {
                            scrollOffset--;
                        } else if (scrollOffset == 0 && selectedGoal < 0) {
                            // From the first row, up wraps to the same column of the last row: 0
                            // goes to 12 and 1 to 13, with a scroll of 12 / 3 - 2 = 2. Column 2
                            // would land on 14, past the end, so it moves up once more to 11.
                            selectedGoal
                                    = goalCount - goalCount % 3 + (selectedGoal + 3) % 3;

                            if (goalCount > 9) {
                                scrollOffset = selectedGoal / 3 - 2 - ((goalCount % 3 == 0) ? 1 : 0);
                            }
                            if (selectedGoal >= goalCount) {
                                selectedGoal
                                        -= 3;
                            }
                        }
                    }
                }

                break;
            case 14:

                // Scrolling reads the raw key code, so it acts once per press. Up is limited by
                // canScrollUp, which drawControlsList sets only above offset 1.
                if ((key == 56 || key == -6) && canScrollDown) {
                    scrollOffset++;
                }
                if ((key == 50 || key == -1) && canScrollUp) {
                    scrollOffset--;
                }
                if (keyBackPressed) {
                    changeStateIfPressed(25, 2);
                    scrollOffset = 0;
                    canScrollDown = false;
                    canScrollUp = false;
                }
                break;
            case 17: //level menu

                // Every key event on the play menu clears the workshop and saved-play modes and
                // runs EntityManager.tick.
                Game.workshop = false;
                Game.playingSaved = false;
                EntityManager.tick();

                moveSelection(1, visibleLevelItems.length);

                changeStateIfPressed(0, 0);
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    setState(parseLeadingInt(visibleLevelItems[selectedIndex]));
                    lastMenuIndex = selectedIndex;
                    // A choice of 54 is turned into the workshop intro (71). Above all three
                    // tiers, the chosen background is loaded as well.
                    if (state == 54) {
                        setState(71);
                        if (levelProgress > tierOneCount + tierTwoCount + tierThreeCount) {
                            GameCanvas.levelBackground = loadImage("/bgr/" + bgImageIndex + ".png");
                            DebugLog.trace("load image backround");
                        }
                        break;
                    }
                    if (state == 26) {
                        selectedIndex = 1;
                        break;
                    }
                    if (state == 34) {
                        // At level 0 without every level unlocked, a new game starts at once. It
                        // deletes the record store named Game.recordStoreName if it is listed, and
                        // asks the canvas for action 1, leaving state 34, which then draws
                        // nothing. RecordStore.listRecordStores returns null when the suite has no
                        // stores.
                        if (Game.level == 0 && levelProgress != maxLevels) {
                            DebugLog.trace("STATE_NEW; Game.level_game = 0 && levels_available != 60");
                            SoundPlayer.stop();
                            Game.storyMode = true;
                            String[] recordStores;

                            if ((recordStores = RecordStore.listRecordStores()) != null) {

                                for (int i = 0; i < recordStores.length; i++) {

                                    if (recordStores[i].equals(Game.recordStoreName)) {
                                        try {
                                            RecordStore.deleteRecordStore(Game.recordStoreName);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            GameCanvas.pendingAction = 1;
                            GameCanvas.actionRequested = true;
                        }
                        break;
                    }
                    // 53 resumes the story through canvas action 4.
                    if (state == 53) {
                        Game.storyMode = true;
                        GameCanvas.pendingAction
                                = 4;
                        GameCanvas.actionRequested = true;

                        SoundPlayer.stop();
                    }

                }

                break;

            case 18:

                if (keyBackPressed) {
                    // With goals, back throws the workshop puzzle away and returns to the play
                    // menu. Without goals, it goes back to editing.
                    if (Game.hasGoals()) {
                        Game.cancelAction();
                        nameTaken = false;
                        setState(17);
                        selectedIndex = (Game.level == 0) ? 2 : 3;
                        Game.workshop = false;
                        Game.selectedEntity = -1;
                        loadFromSlot = false;
                        replayingLevel = false;
                        if (optionToggles[1]) {
                            SoundPlayer.play(4, true);
                        }
                        GameCanvas.resetLevelState();
                        GameCanvas.pendingAction = 10;
                        GameCanvas.inGame
                                = false;
                    } else {
                        setState(50);
                    }

                }

                if (keyConfirmPressed) {
                    // Confirm with goals: a reopened puzzle keeps its name (from savedNames, or
                    // from levelNames while replaying) and asks the canvas for action 7, and a new
                    // puzzle goes to name entry. Confirm without goals leaves for the play menu
                    // through action 10.
                    if (Game.hasGoals()) {
                        resetNameEntry();
                        talkName = "?";
                        if (loadFromSlot) {
                            if (!replayingLevel) {
                                talkName = savedNames[talkIndex];
                            } else {
                                talkName = levelNames[talkIndex];
                            }
                            GameCanvas.pendingAction = 7;
                            GameCanvas.actionRequested = true;
                            replayingLevel = false;
                            Game.playingSaved = false;
                            Game.storyMode = false;
                            selectedIndex = (Game.level == 0) ? 2 : 3;
                            if (optionToggles[1]) {
                                SoundPlayer.play(4, true);
                            }
                        } else {
                            setState(19);
                            nameTaken = false;
                            selectedIndex = 0;
                        }

                    } else {
                        GameCanvas.resetLevelState();
                        GameCanvas.pendingAction = 10;
                        GameCanvas.inGame = false;
                        loadFromSlot
                                = replayingLevel = false;
                        setState(17);
                        selectedIndex = (Game.level == 0) ? 2 : 3;
                        if (optionToggles[1]) {
                            SoundPlayer.play(4, true);
                        }
                    }
                }

                break;

            case 19: //name selection screen
                // Back returns to the save question only while no letter has been typed; otherwise
                // updateNameEntry treats back as erase.
                if (talkName.equals("?")) {
                    changeStateIfPressed(18, 0);
                }

                updateNameEntry(key, talkName);
                if (keyConfirmPressed || keySelectPressed) {

                    // A duplicate or empty name is refused and nameTaken shows the warning. An
                    // accepted name asks the canvas for action 7.
                    if (isNameSaved() || talkName.equals("?")) {
                        nameTaken = true;
                        break;
                    }
                    resetNameEntry();
                    Game.placing = false;
                    selectedIndex
                            = (Game.level == 0) ? 2 : 3;
                    nameTaken = false;
                    GameCanvas.pendingAction = 7;
                    GameCanvas.actionRequested = true;
                    if (optionToggles[1]) {
                        SoundPlayer.play(4, true);
                    }
                }

                break;

            case 21:

                changeStateIfPressed(20, 6);
                break;

            case 25:

                moveSelection(1, mechMenuItems.length);
                if (keyConfirmPressed || keySelectPressed || key == 53) {

                    // Entries with prefix 0 leave the screen as it is.
                    if (parseLeadingInt(mechMenuItems[selectedIndex]) != 0) {
                        setState(parseLeadingInt(mechMenuItems[selectedIndex]));
                    }
                    if (state == 14) {
                        // The controls list starts at offset 1, matching the offset > 1 rule for
                        // scrolling up.
                        scrollOffset = 1;
                        canScrollUp = false;
                        canScrollDown = true;
                    }
                    // The Mechanipedia list opens on its first entry and the workshop text at its
                    // top.
                    if (state == 1) {
                        selectedIndex = 1;
                    }
                    if (state == 32) {
                        scrollOffset = 0;
                    }
                    canScrollUp = false;
                }

                // Back goes to the in-game menu in the compact layout, to the game in editMode,
                // and otherwise to the main menu.
                if (!compactLayout) {

                    if (editMode) {
                        changeStateIfPressed(50, 1);
                    } else {
                        changeStateIfPressed(0, 2);
                    }

                } else {
                    changeStateIfPressed(10, 2);
                }

                break;

            case 26:

                // Back selects the load entry of the play menu, index 3 at level 0 and 4
                // otherwise, since entry 1 is hidden at level 0.
                if (Game.level == 0) {
                    changeStateIfPressed(17, 3);

                } else {
                    changeStateIfPressed(17, 4);
                }
                moveSelection(1, loadLevelItems.length);
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    setState(parseLeadingInt(loadLevelItems[selectedIndex]));
                    // Tier lists use absolute indexes, so the selection starts on the tier's first
                    // level.
                    switch (state) {
                        case 58:
                            selectedIndex = tierOneCount;
                            break;
                        case 59:
                            selectedIndex = tierOneCount + tierTwoCount;
                            break;
                        case 60:
                            selectedIndex = tierOneCount + tierTwoCount + tierThreeCount;
                            break;
                        default:
                            selectedIndex = 0;
                            break;
                    }
                }

                break;

            case 32:
                // Same raw-code scrolling as the controls list, with a floor of 0 on the offset.
                if ((key == 56 || key == -6) && canScrollDown) {
                    scrollOffset++;
                }

                if ((key == 50 || key == -1) && canScrollUp) {

                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }

                if (keyBackPressed) {
                    changeStateIfPressed(25, 1);
                    scrollOffset = 0;
                    canScrollDown = false;
                    canScrollUp = false;
                }

                break;

            case 33:

                // Back returns to the in-game menu on entry 4.
                changeStateIfPressed(10, 4);

                // Confirm restarts by mode: a saved puzzle asks for action 5, story for 1 and
                // replay for 2, and story wins when both are set. The workshop only returns to
                // editing.
                if (keyConfirmPressed) {
                    Game.cancelAction();
                    GameCanvas.resetLevelState();
                    if (Game.playingSaved && !replayingLevel) {
                        GameCanvas.pendingAction = 5;
                        GameCanvas.actionRequested = true;
                    } else if (!Game.workshop) {
                        if (replayingLevel) {
                            GameCanvas.pendingAction = 2;
                        }
                        if (Game.storyMode) {
                            GameCanvas.pendingAction = 1;
                        }
                        setState(33);
                        compactLayout
                                = true;
                        GameCanvas.actionRequested = true;
                    } else {
                        setState(50);
                    }
                }
                break;

            case 34:

                // Confirm resets to level 0, saves, and starts the story through action 1.
                if (keyConfirmPressed) {
                    Game.level = 0;
                    Game.saveProgress();
                    Game.storyMode = true;
                    GameCanvas.pendingAction = 1;
                    GameCanvas.actionRequested = true;

                    SoundPlayer.stop();
                    setState(50);
                }
                // Back selects the new-game entry of the play menu, whose index is one lower at
                // level 0.
                changeStateIfPressed(17, (Game.level == 0) ? 1 : 2);
                break;

            case 35:
                moveSelection(1, languageMenuItems.length);
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    // A different language reloads the strings. The choice is saved either way,
                    // and isNewGame is cleared first.
                    if (parseLeadingInt(languageMenuItems[selectedIndex]) != languageIndex) {
                        languageIndex = parseLeadingInt(languageMenuItems[selectedIndex]);
                        TextRenderer.loadMenuStrings();
                    }
                    isNewGame = false;
                    Game.saveProgress();

                    // With music off, as in the initial toggles, the sound prompt (55) comes next;
                    // otherwise name entry or the main menu.
                    if (!optionToggles[1]) {
                        setState(55);

                        break;
                    } else {
                        if (nameEntryFirst) {
                            setState(7);
                        } else {
                            setState(0);
                        }
                        selectedIndex = 0;
                    }

                }

                break;

            case 40:

                if ((key == 56 || key == -6) && canScrollDown) {
                    scrollOffset++;
                }

                if ((key == 50 || key == -1) && canScrollUp) {

                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }

                if (keyBackPressed) {
                    changeStateIfPressed(25, 4);
                    scrollOffset = 0;
                    canScrollDown = false;
                    canScrollUp = false;
                }

                break;

            case 50:
                // Key handling goes to Game, and confirm and select are cleared so they do not
                // stay set.
                Game.handleKey(key);
                keyConfirmPressed
                        = keySelectPressed = false;
                break;

            case 52:

                // The saved list uses absolute indexes from 0, so the selection is the slot
                // number.
                moveSelection(0, savedCount);

                changeStateIfPressed(26, 4);

                // Confirm plays the chosen puzzle and '*' (42) opens it in the workshop for
                // editing. Both ask the canvas for action 5 and stop sound.
                if (keyConfirmPressed || keySelectPressed || key == 53 || key == 42) {
                    if (savedCount != 0) {
                        if (key == 42) {
                            Game.workshop
                                    = true;
                            loadFromSlot = true;
                        } else {
                            Game.playingSaved = true;
                        }
                        talkIndex = selectedIndex;
                        savedSelection = selectedIndex;
                        GameCanvas.pendingAction = 5;
                        GameCanvas.actionRequested = true;
                        SoundPlayer.stop();
                    }
                }
                // '#' (35) sets pendingAction 9 for a non-empty list.
                if (key == 35) {
                    if (savedCount != 0) {
                        GameCanvas.pendingAction = 9;
                    }
                }

                break;

            case 54:
                // Until the workshop unlocks, only back is handled.
                if (levelProgress <= tierOneCount + tierTwoCount && !keyBackPressed) {
                    break;
                }

                if (keyLeftPressed) {
                    // Twelve backgrounds wrap from 0 to 11. Each change asks the canvas for action
                    // 3.
                    bgImageIndex--;

                    if (bgImageIndex < 0) {
                        bgImageIndex = 11;
                    }
                    GameCanvas.pendingAction = 3;
                    GameCanvas.actionRequested = true;
                }

                if (keyRightPressed) {
                    bgImageIndex++;

                    if (bgImageIndex == 12) {
                        bgImageIndex = 0;
                    }
                    GameCanvas.pendingAction = 3;
                    GameCanvas.actionRequested = true;
                }
                // Confirm starts the workshop with a fresh Game.init and goes to editing.
                if (keySelectPressed || keyConfirmPressed || key == 53) {
                    Game.workshop = true;

                    Game.init();
                    setState(50);
                    setTalkCase(-1);
                }

                if (keyBackPressed) {

                    // Back returns to the play menu on the entry that opened this screen and
                    // resets the background choice.
                    compactLayout = false;

                    changeStateIfPressed(17, lastMenuIndex);

                    bgImageIndex = 0;
                    GameCanvas.pendingAction = 10;
                    GameCanvas.inGame = false;

                    setTalkCase(-1);
                    // Music resumes only when SoundPlayer.getState() reports 200 and music is on.
                    if (SoundPlayer.getState() == 200 && optionToggles[1]) {
                        SoundPlayer.play(4, true);
                    }
                }

                break;

            case 55:

                // Confirm turns sound and music on, and back turns both off. levelStarted mirrors
                // the result.
                if (keyConfirmPressed || keyBackPressed) {
                    optionToggles[0]
                            = keyConfirmPressed;
                    optionToggles[1] = optionToggles[0];
                    if (optionToggles[1]) {
                        SoundPlayer.play(4, true);
                    }

                    levelStarted = optionToggles[1];
                    if (nameEntryFirst) {
                        setState(7);
                    } else {
                        setState(0);
                    }
                    selectedIndex = 0;

                }

                break;

            case 56: //You win screen

                if (keyConfirmPressed || keySelectPressed) {
                    if (Game.storyMode) {
                        // Finishing the last level of tier one clears optionToggles[3].
                        if (Game.level == tierOneCount - 1) {
                            optionToggles[3] = false;
                        }

                        // Story mode moves to the next level while one remains. Progress becomes
                        // level + 1 unless the player is named "Amoeba".
                        if (Game.level < maxLevels - 1) {

                            GameCanvas.resetLevelState();
                            Game.level++;
                            GameCanvas.pendingAction = 1;
                            GameCanvas.actionRequested = true;

                            if (!mechName.equals("Amoeba")) {
                                levelProgress = Game.level + 1;
                            }

                        } else {
                            // After the final level, progress is saved with level 0 and the about
                            // screen follows with its auto-scroll delay restarted.
                            GameCanvas.pendingAction = 10;
                            GameCanvas.inGame = false;
                            GameCanvas.resetLevelState();

                            if (!mechName.equals("Amoeba")) {
                                levelProgress = Game.level + 1;
                            }
                            Game.level = 0;
                            Game.saveProgress();
                            setState(8);

                            compactLayout = false;

                            shopPage
                                    = 0;
                            if (optionToggles[1]) {
                                selectedIndex = 1;
                            }
                            Game.playingSaved = false;
                            Game.storyMode = false;
                        }
                    } else if (Game.playingSaved && !replayingLevel) {
                        GameCanvas.pendingAction = 10;
                        GameCanvas.inGame = false;
                        GameCanvas.resetLevelState();
                        setState(52);

                        if (optionToggles[1]) {
                            SoundPlayer.play(4, true);
                        }
                        selectedIndex
                                = talkIndex;

                        Game.playingSaved = false;
                        Game.storyMode = false;

                    } else if (replayingLevel) {
                        GameCanvas.resetLevelState();
                        setState(26);

                        if (optionToggles[1]) {
                            SoundPlayer.play(4, true);
                        }

                        // A replay returns to the tier list holding the level. Example: index 20
                        // lies in 15 to 29, so state 58.
                        selectedIndex
                                = Game.findLevelIndex(false);

                        if (selectedIndex < tierOneCount) {
                            setState(57);
                        } else if (selectedIndex < tierOneCount + tierTwoCount) {
                            setState(58);
                        } else if (selectedIndex < tierOneCount + tierTwoCount + tierThreeCount) {
                            setState(59);
                        } else {
                            setState(60);
                        }
                        if (selectedIndex == 59) {
                            replayingLevel = false;
                        }

                        replayingLevel = false;
                        GameCanvas.pendingAction = 10;
                        GameCanvas.inGame
                                = false;

                    }
                    // One-shot sprites are removed and the canvas step count restarts after any of
                    // these exits.
                    AnimationControl.removeOneShotSprites();
                    GameCanvas.stepCount = 0;
                }
                // Back from the win screen returns to the game after resetting the level with both
                // flag values.
                if (keyBackPressed) {
                    setState(50);
                    Game.resetLevel(false);
                    Game.resetLevel(true);
                    GameCanvas.objectMenuOpen = false;
                }
                break;

            case 57: //first tier list of played before levels

                // Back returns to the load menu on this tier's entry.
                changeStateIfPressed(26, 1);
                // Only levels already reached can be selected.
                moveSelection(0,
                        Math.min(levelProgress, tierOneCount));

                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    if (levelProgress != 0) {
                        replayingLevel = true;
                        talkIndex = selectedIndex;
                        talkName = levelNames[talkIndex];

                        GameCanvas.pendingAction = 2;
                        GameCanvas.actionRequested = true;

                        SoundPlayer.stop();
                    }

                }
                break;

            case 58: //second tier list of played before levels

                changeStateIfPressed(26, 2);
                // Bounds are absolute. Example with levelProgress 20: moveSelection(15, 15 +
                // min(5, 15)) allows 15 to 19.
                moveSelection(tierOneCount,
                        tierOneCount + Math.min((levelProgress - tierOneCount), tierTwoCount));
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    if (levelProgress > tierOneCount) {

                        replayingLevel = true;
                        talkIndex = selectedIndex;
                        talkName = levelNames[talkIndex];

                        talkIndex = selectedIndex;

                        GameCanvas.pendingAction = 2;
                        GameCanvas.actionRequested = true;

                        SoundPlayer.stop();
                    }
                }

                break;

            case 59: //third tier list of played before levels

                changeStateIfPressed(26, 3);
                moveSelection(tierTwoCount + tierOneCount,
                        tierTwoCount + tierOneCount + Math.min((levelProgress - tierOneCount - tierTwoCount), tierThreeCount));
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    if (levelProgress > tierOneCount + tierTwoCount) {
                        replayingLevel = true;
                        talkIndex = selectedIndex;
                        talkName = levelNames[talkIndex];

                        GameCanvas.pendingAction = 2;
                        setState(50);
                        GameCanvas.actionRequested = true;

                        SoundPlayer.stop();
                    }
                }
                break;

            case 60://fourth tier list of played before levels

                changeStateIfPressed(26, 4);
                // The fourth tier is capped at tierFourLimit entries.
                moveSelection(tierThreeCount + tierTwoCount + tierOneCount,
                        tierThreeCount + tierTwoCount + tierOneCount + Math.min((levelProgress - tierOneCount - tierTwoCount - tierThreeCount), tierFourLimit));
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    if (levelProgress > tierOneCount + tierTwoCount + tierThreeCount) {
                        replayingLevel = true;
                        talkIndex = selectedIndex;
                        talkName = levelNames[talkIndex];

                        talkIndex = selectedIndex;
                        GameCanvas.pendingAction = 2;
                        GameCanvas.actionRequested = true;
                        SoundPlayer.stop();
                    }

                }
                break;
            case 71:
                // Past tier two, confirm asks the canvas for action 3 and stops sound.
                if (keyConfirmPressed || keySelectPressed || key == 53) {
                    setTalkCase(-1);
                    if (levelProgress > tierTwoCount + tierOneCount) {
                        compactLayout = true;
                    }
                    if (levelProgress > tierTwoCount + tierOneCount) {
                        GameCanvas.pendingAction = 3;
                        GameCanvas.actionRequested = true;
                    }
                    compactLayout = false;
                    if (levelProgress > tierTwoCount + tierOneCount) {
                        SoundPlayer.stop();
                    }
                }
                // Back is handled the same way as on the background picker.
                if (keyBackPressed) {

                    compactLayout = false;

                    changeStateIfPressed(17, lastMenuIndex);

                    bgImageIndex = 0;
                    GameCanvas.pendingAction = 10;

                    GameCanvas.inGame = false;
                    setTalkCase(-1);
                    if (SoundPlayer.getState() == 200 && optionToggles[1]) {
                        SoundPlayer.play(4, true);
                    }
                }

                break;

            default:
                break;
        }

        // Confirm and back are one-shot, so a held key does not repeat them on the next call.
        keyConfirmPressed = keyBackPressed
                = false;

        DebugLog.trace("current state = " + state);
    }

    /**
     * Builds mechLines for the Mechanipedia page. The icon height in small-font lines gives the
     * number of side lines, and the description is split at the characters those lines used. It
     * reads talkTable[4][selectedIndex - 1], so call it while the list selection is set.
     */
    public static void createMechIcon() {

        mechLines = null;

        DebugLog.trace("icon = " + iconIndex);
        // Icons come from AnimationControl, loaded on demand unless the sprites were preloaded.
        if (!GameCanvas.spritesPreloaded) {
            mechImage = AnimationControl.loadImage(iconIndex, 0);

        } else {

            mechImage = AnimationControl.frameImages[iconIndex][0];
        }
        // A missing icon becomes a blank 1x1 image so the layout arithmetic still works.
        if (mechImage == null) {
            try {
                mechImage = Image.createImage(1, 1);
            } catch (Exception ex) {
            }
        }

        // This byte estimate only goes to the trace log.
        int mechImgLength = mechImage.getWidth() * mechImage.getHeight() << 1;
        DebugLog.trace("current icon = " + iconIndex);
        DebugLog.trace("mech_img length = " + mechImgLength);

        int imgRows = mechImage.getHeight() / TextRenderer.smallFontHeight;

        int posX = (!compactLayout && !editMode) ? 35 : GameConfig.innerX;
        int posY = ((!compactLayout && !editMode) ? GameConfig.scrollStartY : GameConfig.compactScrollStartY) + TextRenderer.mediumFontHeight + 7;
        int textWidth = 176 - posX * 2;
        int byteBlockLength = 0;

        try {
            // Text beside the icon is wrapped narrower; the rest uses the full width
            String[] sideLines = TextRenderer.wrapText(talkTable[4][selectedIndex - 1], 0, textWidth - 5 - mechImage.getWidth());
            if (imgRows > sideLines.length) {
                imgRows = sideLines.length;
            }
            // Adds up the characters of the side lines so the rest starts where they stopped.
            // Example: side lines of 20 and 18 characters leave the text from offset 38.
            for (int i = 0; i < imgRows; i++) {
                byteBlockLength += sideLines[i].length();
            }

            String str2 = talkTable[4][selectedIndex - 1].substring(byteBlockLength);
            String[] restLines = TextRenderer.wrapText(str2, 0, textWidth);

            System.gc();
            mechLines = new String[imgRows + restLines.length];
            for (int i = 0; i < mechLines.length; i++) {
                if (i < imgRows) {
                    mechLines[i] = sideLines[i];
                } else {
                    mechLines[i] = restLines[i - imgRows];
                }
            }
        } catch (OutOfMemoryError ex) {
            DebugLog.error(ex.getMessage());
        }
        mechScrollY = posY - ((scrollOffset) * TextRenderer.smallFontHeight);
        System.gc();
        DebugLog.trace("end createMechIcon");
    }

    /**
     * Returns the character code of the current letter for key param. type counts the letters of
     * keys 0 to param - 1, so the letter's position is type + cursorTick, and 64 and 96 sit just
     * below 'A' and 'a'. Example: type 3 and cursorTick 2 give 69, 'E', in slot 0, and 101, 'e',
     * elsewhere.
     */
    private static int nextPuzzleChar(int param) {
        cursorTick++;

        // cursorTick cycles from 1 to the number of letters on the pressed key, taken from
        // GameConfig.keyLetterCounts. Going past the last letter wraps back to the first.
        if (cursorTick > GameConfig.keyLetterCounts[param]) {
            cursorTick = 1;
        }
        int type = 0;
        for (int i = 0; i < param; i++) {
            type += GameConfig.keyLetterCounts[i];
        }

        // First letter upper case, the rest lower case
        int code = 0;
        if (nameCursor == 0) {
            code = type + (cursorTick + 64);
        } else {
            code = type + (cursorTick + 96);

        }
        return code;
    }

    /**
     * Draws the soft-key labels for the current state. In the game (state 50) they follow what the
     * player is doing: goal bubble, placing, grid open, or the speed mode. Other screens use fixed
     * pairs.
     */
    public static void drawSoftButtons(Graphics g) {
        if (state == 50) {
            if (talkCase == 0) {
                drawSideTabs(g, 8, 7);
                return;
            } else if (Game.placing) {
                if (Game.canPlace) {
                    drawSideTabs(g, 0, 7);
                } else {
                    drawSideTabs(g, 0, 8);
                }
                return;
            } else if (GameCanvas.objectMenuOpen) {
                drawSideTabs(g, 1, 7);
                return;
            } else {
                // Speed mode 0 shows button 1, and modes 1 and 2 show buttons 4 and 5.
                if (GameCanvas.speedMode % 3 == 0) {
                    drawSideTabs(g, 1, 8);
                } else {
                    drawSideTabs(g, GameCanvas.speedMode % 3 + 3, 8);
                }
            }
            return;
        } else {

            if (state == 56) {
                drawSideTabs(g, 0, 6);
                return;
            } else if (state == 10 || state == 2 || state == 1 || state == 25 || state == 54 || state == 19 || state == 33) {
                drawSideTabs(g, 0, 2);
                return;
            } else if (state == 32 || state == 4 || state == 14) {
                drawSideTabs(g, 8, 2);
                return;
            } else if (state == 12) {
                if (goalCount != 0) {
                    drawSideTabs(g, 0, 2);
                } else {
                    drawSideTabs(g, 8, 2);
                }
                return;
            } else if (state == 18) {
                drawSideTabs(g, 0, 3);
            }
        }
    }

    /**
     * Each label is one column of buttons.png, with the column width taken as (width + 1) / 8.
     * Left column n is clipped into the bottom left corner by shifting the image left by n
     * columns. The right column is placed so that it ends at the right edge. Example: column width
     * 22 and right button 2 put the image at x 111 with the clip from 155, so image pixels 44 to
     * 65 appear there.
     */
    private static void drawSideTabs(Graphics g, int leftButton, int rightButton) {
        int buttonBlockWidth = (buttonsImage.getWidth() + 1) / 8; // количество колонок в buttons.png
        int buttonHeight = buttonsImage.getHeight();

        // Index 8 or above means no button on that side
        if (leftButton < 8) {
            g.setClip(0, 204 - buttonHeight, buttonBlockWidth - 1, buttonHeight);
            g.drawImage(buttonsImage, 0 - leftButton * buttonBlockWidth, 204 - buttonHeight, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 204);
        }

        if (rightButton < 8) {
            g.setClip(176 - buttonBlockWidth + 1, 204 - buttonHeight, buttonBlockWidth, buttonHeight);
            g.drawImage(buttonsImage, 176 - (rightButton + 1) * buttonBlockWidth + 1, 204 - buttonHeight, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Draws the name screen: the prompt lines, the name blinking at y 110 inside corner brackets,
     * the cursor's idle advance, and the warning for a taken name.
     */
    private static void drawNameEntry(Graphics g, String text, String[] lines) {

        // On the puzzle-name screen the text is rebuilt from nameChars and nameTaken rechecked on
        // every frame.
        if (state == 19) {
            text = "";

            for (int i = 0; i < nameLength; i++) {
                if (nameChars[i] != '_') {
                    text = text + nameChars[i];
                }
            }
            nameTaken = isNameSaved();
        }

        for (int i = 0; i < lines.length; i++) {

            TextRenderer.drawScrollingText(lines[i], g,
                    (176 - TextRenderer.getTextWidth(lines[i], 1, false)) / 2,
                    53 + i * TextRenderer.mediumFontHeight, 1, true, false, 0);
        }

        int startYName = 110;
        // In the compact layout the name moves up 20 px to make room for the warning lines.
        if (compactLayout && nameTaken) {
            startYName -= 20;
        }

        TextRenderer.drawCenteredBlinkingText(text, g, 0, startYName, blinkTimer);

        // The brackets sit 2 px beyond the name's width in font 2. Each corner is an 8 px
        // horizontal and an 8 px vertical stroke in the bubble border colour.
        int startX = (176 - TextRenderer.getTextWidth(text, 2, false)) / 2 - 2;
        int endX = (176 + TextRenderer.getTextWidth(text, 2, false)) / 2 + 2;

        int startY = startYName + 3;

        g.setColor(0x804113);

        g.fillRect(startX, startY - 3, 8, 1);
        g.fillRect(startX, startY - 3, 1, 8);
        g.fillRect(endX - 8, startY - 3, 8, 1);
        g.fillRect(endX, startY - 3, 1, 8);
        g.fillRect(startX, startY - 8 + TextRenderer.largeFontHeight, 1, 8);
        g.fillRect(startX, startY + TextRenderer.largeFontHeight, 8, 1);
        g.fillRect(endX, startY - 8 + TextRenderer.largeFontHeight, 1, 8);
        g.fillRect(endX - 8, startY + TextRenderer.largeFontHeight, 8, 1);

        blinkTimer++;

        // After a pause without input the cursor moves on to the next letter
        if (blinkTimer == 48 && cursorBlinkOn) {
            // The advance happens once blinkTimer reaches 48 frames, and only from a slot that no
            // longer holds '?'.
            if (nameChars[nameCursor] != '?') {
                nameCursor++;
                cursorBlinkOn = false;
            }
            if (nameCursor == nameLength) {
                nameCursor = 0;
            }
            cursorTick = 0;
            blinkTimer = 0;
        }

        if (nameTaken) {
            TextRenderer.drawScrollingText("Puzzle with this name ", g,
                    0,
                    startYName + 2 * TextRenderer.largeFontHeight, 0, true, false, 1);
            TextRenderer.drawScrollingText(" already exists.", g,
                    0,
                    startYName + 2 * TextRenderer.largeFontHeight + TextRenderer.smallFontHeight, 0, true, false, 2);
            TextRenderer.drawScrollingText("Choose another name.", g,
                    0,
                    startYName + 2 * TextRenderer.largeFontHeight + 2 * TextRenderer.smallFontHeight, 0, true, false, 3);
        }

        // While the player name is empty, the right soft key is hidden.
        if (text.equals("?") && state != 19) {
            drawSideTabs(g, 0, 8);
        } else {
            drawSideTabs(g, 0, 2);
        }
    }

    /**
     * Compares talkName with each of the first savedCount saved names.
     */
    private static boolean isNameSaved() {
        for (int i = 0; i < savedCount; i++) {
            if (savedNames[i].equals(talkName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the name to '?' followed by empty slots and rewinds the cursor and the letter cycle.
     */
    private static void resetNameEntry() {
        nameChars[0] = '?';
        for (int i = 1; i < nameChars.length; i++) {
            nameChars[i] = '_';
        }
        lastKey = 0;
        cursorTick = 0;
        nameCursor = 0;
    }

    /**
     * Applies one key to the name being typed and writes the result to mechName in state 7 or
     * talkName in state 19. Every call also resets the idle timer.
     */
    private static void updateNameEntry(int key, String name) {
        if (state == 19) {
            nameTaken = isNameSaved();
        }

        blinkTimer = 0;
        cursorBlinkOn = true;

        // A different key commits the letter being cycled by moving the cursor, and the same key
        // again cycles it. Example: '2', '2', '3' writes a letter in slot 0, cycles it once, then
        // moves to slot 1 for the '3' letter.
        if (lastKey != key && key != -8) {

            if (cursorTick != 0) {
                nameCursor++;
            }

            if (nameCursor == nameLength) {
                nameCursor = 0;
            }
            cursorTick = 0;
            lastKey = key;
        }

        // Key -8 (clear) or back erases from the cursor on
        if (key == -8 || keyBackPressed) {
            cursorTick = 0;
            for (int i = nameCursor; i < nameLength; i++) {
                nameChars[i] = '_';
            }

            // After erasing, the cursor steps back one slot. At slot 0 the name becomes empty
            // again with '?'.
            if (nameCursor > 0) {
                nameCursor--;
            } else {
                nameChars[0] = '?';
            }
        }
        // Keys 2 to 9 (codes 50 to 57) each call nextPuzzleChar with their digit.
        if (key == 50) {
            nameChars[nameCursor] = (char) nextPuzzleChar(2);
        }

        if (key == 51) {
            nameChars[nameCursor] = (char) nextPuzzleChar(3);
        }

        if (key == 52) {
            nameChars[nameCursor] = (char) nextPuzzleChar(4);
        }

        if (key == 53) {
            nameChars[nameCursor] = (char) nextPuzzleChar(5);
        }

        if (key == 54) {
            nameChars[nameCursor] = (char) nextPuzzleChar(6);
        }

        if (key == 55) {
            nameChars[nameCursor] = (char) nextPuzzleChar(7);
        }

        if (key == 56) {
            nameChars[nameCursor] = (char) nextPuzzleChar(8);
        }

        if (key == 57) {
            nameChars[nameCursor] = (char) nextPuzzleChar(9);
        }

        // Empty slots are dropped, so "Ab" followed by six '_' gives "Ab".
        String tempName = "";
        for (int i = 0; i < nameLength; i++) {
            if (nameChars[i] != '_') {
                tempName = tempName + nameChars[i];
            }
        }

        if (state == 7) {
            mechName = tempName;
        } else if (state == 19) {
            talkName = tempName;
        }

    }

    /**
     * Draws the object grid under its title, or a limit message when the workshop already holds
     * more than GameConfig.maxObjects entities.
     */
    private static void drawObjectGrid(Graphics g) {
        TextRenderer.drawScrollingText(objectItems[0], g, 0,
                31, 2, true, false, 1);
        int startY = 31 + TextRenderer.largeFontHeight + 3;
        int startX = 0;
        if (EntityManager.entityCount > GameConfig.maxObjects && Game.workshop) {
            String text = "You've already reached 30 objects";

            // The message is wrapped to the panel width less 20 px and centred in the space above
            // the buttons.
            String[] textWrapped
                    = TextRenderer.wrapText(text, 0, backgroundImage.getWidth() - 20);
            for (int i = 0; i < textWrapped.length; i++) {
                TextRenderer.drawStyledText(textWrapped[i], g,
                        (176 - TextRenderer.getTextWidth(textWrapped[i], 0, false)) / 2 + 5,
                        (204 - startY - TextRenderer.smallFontHeight * (textWrapped.length) - 32) / 2
                        + startY + (TextRenderer.smallFontHeight + 1) * i,
                        0);
            }
        } else {
            int gridStep = 0;
            int displayIndex = 0;
            if (goalCount != 0) {
                // Three columns of 47 pixels, three rows of 32 pixels per page
                for (int i = 0; gridStep < 9
                        && gridStep + (scrollOffset) * 3 < goalCount && i < objectCounts.length; i++) {
                    // Every third drawn cell starts a new row back at x 0.
                    if (gridStep % 3 == 0 && gridStep != 0) {
                        startX = 0;
                    }

                    if (objectCounts[i][1] == 0 && !Game.workshop) {
                        continue;
                    }

                    // Cells in rows above scrollOffset are counted but not drawn.
                    if (displayIndex >= (scrollOffset) * 3) {
                        // Each icon is centred in its cell, offset 21 px from the left edge.
                        g.drawImage(AnimationControl.frameImages[objectCounts[i][0]][0],
                                startX + 21 + (47 - AnimationControl.getFrameWidth(objectCounts[i][0])) / 2,
                                startY + (gridStep / 3 << 5) + (32 - AnimationControl.getFrameHeight(objectCounts[i][0])) / 2,
                                0);
                        // Types 11 and 24 also draw frame 23 overlapping their left side.
                        if (objectCounts[i][0] == 11) {
                            g.drawImage(AnimationControl.frameImages[23][0],
                                    startX + 21 + (47 - AnimationControl.getFrameWidth(objectCounts[i][0])) / 2 - 12,
                                    startY + (gridStep / 3 << 5) + (32 - AnimationControl.getFrameHeight(objectCounts[i][0])) / 2 + 2,
                                    0);
                        }

                        if (objectCounts[i][0] == 24) {
                            g.drawImage(AnimationControl.frameImages[23][0],
                                    startX + 21 + (47 - AnimationControl.getFrameWidth(objectCounts[i][0])) / 2 - 14,
                                    startY + (gridStep / 3 << 5) + (32 - AnimationControl.getFrameHeight(objectCounts[i][0])) / 2 + 2,
                                    0);
                        }

                        // The pointer image holds its frames side by side, each a fifth of its
                        // width; the clip shows the first one over the object's anchor point.
                        if (displayIndex == selectedGoal) {
                            g.setClip(startX + 21 + (47 - AnimationControl.getFrameWidth(objectCounts[i][0])) / 2
                                    + AnimationControl.getFrameAnchor(objectCounts[i][0]) + (AnimationControl.getFrameOffsetX(objectCounts[i][0])
                                    - pointerImage.getWidth() / 5) / 2,
                                    startY + (gridStep / 3 << 5) + (32 - AnimationControl.getFrameHeight(objectCounts[i][0])) / 2
                                    + AnimationControl.getFrameSpan(objectCounts[i][0]) + (AnimationControl.getFrameOffsetY(objectCounts[i][0]) - pointerImage.getHeight()) / 2,
                                    pointerImage.getWidth() / 5,
                                    pointerImage.getHeight());
                            g.drawImage(pointerImage, startX + 21 + (47 - AnimationControl.getFrameWidth(objectCounts[i][0])) / 2
                                    + AnimationControl.getFrameAnchor(objectCounts[i][0]) + (AnimationControl.getFrameOffsetX(objectCounts[i][0])
                                    - pointerImage.getWidth() / 5) / 2,
                                    startY + (gridStep / 3 << 5) + (32 - AnimationControl.getFrameHeight(objectCounts[i][0])) / 2
                                    + AnimationControl.getFrameSpan(objectCounts[i][0]) + (AnimationControl.getFrameOffsetY(objectCounts[i][0]) - pointerImage.getHeight()) / 2,
                                    Graphics.LEFT | Graphics.TOP);

                            g.setClip(0, 0, 176, 204);
                        }
                        startX += 47;

                        gridStep++;

                        // Counts other than 1 get an "xN" label at the cell's top left.
                        if (!Game.workshop && objectCounts[i][1] != 1) {
                            TextRenderer.drawStyledText("x" + objectCounts[i][1], g,
                                    startX + 21 - 47 + 5,
                                    startY + ((gridStep - 1) / 3 << 5) - 2, 0);

                        }

                    }

                    displayIndex++;
                }
            } else {
                TextRenderer.drawScrollingText(toggleLabels[2], g,
                        0,
                        startY + (204 - startY - 32) / 2 - TextRenderer.smallFontHeight, 1, true, false, 1);

            }

            // More than nine cells left from the current row on means the grid can scroll down.
            if (goalCount
                    - (scrollOffset) * 3 > 9) {
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }

            if (scrollOffset == 0) {
                canScrollUp = false;
            } else {
                canScrollUp = true;
            }

            drawScrollArrows(g, startY + arrowImages[2].getHeight() + 1,
                    96);
        }

        if (goalCount !=
                0) {
            if (EntityManager.entityCount <= GameConfig.maxObjects) {

                drawSideTabs(g, 0, 2);

            } else {
                drawSideTabs(g, 8, 2);
            }

        } else {
            drawSideTabs(g, 8, 2);
        }
    }

    /**
     * Draws the up arrow above pointY and the down arrow frameHeight below it, both at x 88. 0x14
     * is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawScrollArrows(Graphics g, int pointY, int frameHeight) {
        if (canScrollUp) {
            g.drawImage(arrowImages[2], 88, pointY - arrowImages[3].getHeight(), 0x14);
        }

        if (canScrollDown) {
            g.drawImage(arrowImages[3], 88, pointY + frameHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the controls text from line scrollOffset down, clipped to the area under the title.
     */
    private static void drawControlsList(Graphics g) {
        int labelY = (compactLayout) ? 31 : 53;
        TextRenderer.drawScrollingText(controlsTexts[0], g, 0, labelY, 2, true, false, 1);

        int areaHeight = (compactLayout) ? GameConfig.scrollBottomY : GameConfig.scrollEndY;
        int startX = (compactLayout) ? GameConfig.innerX : 35;

        int topY = labelY + TextRenderer.largeFontHeight + arrowImages[3].getHeight() + 3;

        drawScrollArrows(g, topY + 1, areaHeight);

        int curY = topY + 4;

        int i = scrollOffset;
        int drawnY = 0;
        g.setClip(0, topY, 176, areaHeight);

        // Lines starting with '_' are centred headings
        for (; drawnY + TextRenderer.lineSpacing < areaHeight && i < controlsTexts.length; i++) {
            int currentX = startX;

            if (controlsTexts[i].charAt(0) == '_') {
                TextRenderer.drawScrollingText(controlsTexts[i].substring(1), g, 0, curY, 1, true, false, 0);
                curY += TextRenderer.mediumFontHeight;
                drawnY += TextRenderer.mediumFontHeight;
            } else {
                TextRenderer.drawStyledText(controlsTexts[i], g, currentX, curY, 0);
                curY += TextRenderer.mediumFontHeight + 1;
                drawnY += TextRenderer.mediumFontHeight + 1;
            }
        }

        // Adds up the height of the lines that were not drawn, and any leftover line allows
        // scrolling down.
        int remaining = 0;
        for (int k = i; k < controlsTexts.length; k++) {
            if (controlsTexts[k].charAt(0) == '_') {
                remaining += TextRenderer.mediumFontHeight;
            } else {
                remaining += TextRenderer.lineSpacing;
            }
        }

        canScrollDown = remaining > 0;
        canScrollUp = scrollOffset > 1;
        g.setClip(0, 0, 176, 204);

    }

    /**
     * Scrolls the about text by pixels (mechScrollSub) rather than by lines. Headings starting
     * with '_' use the medium font and the other lines the small font.
     */
    private static void drawAboutText(Graphics g, String[] menuItems) {
        TextRenderer.drawScrollingText(menuItems[0], g, 0, 53, 2, true, false, 1);
        int startY = GameConfig.scrollStartY;
        int endY = GameConfig.scrollEndY;
        g.setClip(0, startY, 176, endY);

        int curY = startY + 4;
        int accumulatedTextHeight = 0;
        int lowerBoundReached = 0;
        int upperReachedTop = 0;

        for (int i = 1; i < menuItems.length; i++) {

            if (menuItems[i].charAt(0) == '_') {
                TextRenderer.drawScrollingText(menuItems[i], g, 0, curY - mechScrollSub, 1, true, true, 1);

                // Only lines at or below the top of the area count toward filling it.
                if (curY - mechScrollSub >= startY) {
                    accumulatedTextHeight += TextRenderer.mediumFontHeight;
                }
                curY += TextRenderer.mediumFontHeight + 1;
            } else {
                TextRenderer.drawScrollingText(menuItems[i], g, 0, curY - mechScrollSub, 0, true, false, 0);

                if (curY - mechScrollSub >= startY) {
                    accumulatedTextHeight += TextRenderer.smallFontHeight;
                }

                curY += TextRenderer.smallFontHeight;
            }

            // Drawing stops once the counted text height fills the area.
            if (accumulatedTextHeight >= endY) {
                break;
            }

            // The bottom is reached when the last line ends above the area's lower edge.
            if (i == menuItems.length - 1 && (curY - mechScrollSub + TextRenderer.smallFontHeight < startY + endY)) {
                lowerBoundReached = 1;
            }

            // The top is reached while the first line's offset is 0 or less.
            if (i == 1 && mechScrollSub <= 0) {
                upperReachedTop = 1;
            }
        }
        // Counts frames for the auto-scroll delay.
        shopPage++;

        canScrollDown = false;
        canScrollUp = false;

        // While down or up is held, the text moves 3 px per frame until the bottom or top, and the
        // arrow in that direction shows.
        if (keyDownPressed) {
            if (lowerBoundReached == 0) {
                mechScrollSub += 3;
                canScrollDown = true;
            }
        }

        if (keyUpPressed) {
            if (upperReachedTop == 0) {
                mechScrollSub -= 3;
                canScrollUp = true;
            }
        }

        // Scrolls by itself once the screen has been shown for a while
        if (lowerBoundReached == 0) {
            if (shopPage > 30) {
                if (!canScrollDown && !canScrollUp) {
                    mechScrollSub += 1;
                }
            }
        }

        g.setClip(0, 0, 176, 204);
        drawScrollArrows(g, startY - 3, endY + 6);
    }

    /**
     * Draws the talk bubble for talkCase and returns true when one was drawn. The text for a page
     * is wrapped once into talkWrapped and kept until setTalkCase clears it. Once talkStep reaches
     * talkLineCount, the bubble is cleared and false is returned.
     */
    public static boolean drawTalkBubble(Graphics g) {
        int bubbleHeight = 6;

        int bubbleWidth = 176 - robotsImage.getWidth() / 2 - 4;
        int wrapWidth = bubbleWidth - 6;

        if (puzzleHint == null) {
            puzzleHint = TextRenderer.wrapText(hintStrings[20], 0, wrapWidth);
        }

        // With optionToggles[2] off, these optional cases are not shown.
        if (!optionToggles[2]
                && (talkCase == 11
                || talkCase == 2
                || talkCase == 3
                || talkCase == 6
                || talkCase == 8
                || talkCase == 7)) {
            return false;
        }

        talkLineCount = 1;

        // In story or replay mode the goal cases page through every goalNames entry.
        if ((replayingLevel || Game.storyMode)
                && (talkCase == 0
                || talkCase == 12)) {
            talkLineCount = goalNames.length;
        }
        if (talkCase == 2) {
            talkLineCount = 2;
        }

        if (talkCase == 10) {
            talkLineCount = 3;
        }

        if (talkCase != -1) {
            if (talkStep < talkLineCount) {
                if (talkWrapped == null) {

                    switch (talkCase) {

                        case 0:
                        case 12: {

                            // Outside story and replay only saved-puzzle play gets a goal bubble:
                            // the player name, helpTexts[4], then the goal list. Otherwise the
                            // bubble is cleared.
                            if (!replayingLevel && !Game.storyMode) {
                                if (Game.playingSaved) {
                                    talkWrapped = TextRenderer.wrapText(describeGoals(mechName + helpTexts[4]),
                                            0,
                                            wrapWidth);
                                    break;
                                }
                                setTalkCase(-1);
                                return false;
                            }
                            String str = goalNames[talkStep];
                            int nameIndex;
                            // '_' in the text is replaced by the player's name
                            if ((nameIndex = goalNames[talkStep].indexOf('_')) != -1) {
                                // Only the first '_' is replaced: "Hi _!" with the name "Bo"
                                // becomes "Hi Bo!".
                                str = goalNames[talkStep].substring(0, nameIndex) + mechName + goalNames[talkStep].substring(nameIndex + 1, goalNames[talkStep].length());
                            }

                            talkWrapped = TextRenderer.wrapText(str, 0, wrapWidth);
                            break;
                        }

                        case 1:
                            talkWrapped = TextRenderer.wrapText(helpTexts[0],
                                    0,
                                    wrapWidth);
                            break;

                        case 2:
                            talkWrapped = TextRenderer.wrapText(helpTexts[2],
                                    0,
                                    wrapWidth);
                            // Case 2 jumps straight to page 1 of 2.
                            talkStep = 1;
                            talkLineCount = 2;
                            break;

                        case 3:
                            talkWrapped = TextRenderer.wrapText(helpTexts[1],
                                    0,
                                    wrapWidth);
                            break;

                        case 4:
                            talkWrapped = TextRenderer.wrapText(describeGoals(helpTexts[3]),
                                    0,
                                    wrapWidth);
                            break;

                        case 6:
                            talkWrapped = TextRenderer.wrapText(helpTexts[5],
                                    0,
                                    wrapWidth);
                            break;

                        case 7:
                            talkWrapped = TextRenderer.wrapText(helpTexts[6],
                                    0,
                                    wrapWidth);
                            break;

                        case 8:
                            talkWrapped = TextRenderer.wrapText(helpTexts[7],
                                    0,
                                    wrapWidth);
                            break;

                        case 9: {
                            // Case 9 has hints only for level indexes 0, 1 and tierOneCount - 1,
                            // using hintStrings 0, 1 and 2. Replay reads talkIndex and story reads
                            // Game.level, and story wins when both are set. Outside those modes
                            // talkWrapped stays null.
                            int index = -1;
                            if (replayingLevel) {
                                index = talkIndex;
                            }
                            if (Game.storyMode) {
                                index = Game.level;
                            }

                            int hintIndex = -1;
                            if (index == 0) {
                                hintIndex = 0;
                            }
                            if (index == 1) {
                                hintIndex = 1;
                            }
                            if (index == tierOneCount - 1) {
                                hintIndex = 2;
                            }

                            if (!replayingLevel && !Game.storyMode) {
                                break;
                            }
                            if (hintIndex == -1) {
                                return false;
                            }

                            String str = hintStrings[hintIndex];
                            int nameIndex;
                            if ((nameIndex = hintStrings[hintIndex].indexOf('_')) != -1) {
                                str = hintStrings[hintIndex].substring(0, nameIndex) + mechName + hintStrings[hintIndex].substring(nameIndex + 1, hintStrings[hintIndex].length());
                            }

                            talkWrapped = TextRenderer.wrapText(str, 0, wrapWidth);
                            break;
                        }

                        case 10:
                            try {
                                talkWrapped = TextRenderer.wrapText(endingTexts[talkStep],
                                        0,
                                        wrapWidth);
                                // The page count is only known once endingTexts has been loaded. An
                                // out-of-range talkStep is caught and leaves talkWrapped
                                // unchanged.
                                talkLineCount = endingTexts.length;
                            } catch (Exception ex) {
                            }
                            break;

                        case 11:
                            talkWrapped = TextRenderer.wrapText(helpTexts[8],
                                    0,
                                    wrapWidth);
                            break;

                        case 13:
                            talkWrapped = TextRenderer.wrapText(helpTexts[9],
                                    0,
                                    wrapWidth);
                            break;
                        case 100:
                            talkWrapped = TextRenderer.wrapText(hintStrings[3],
                                    0,
                                    wrapWidth);
                            break;
                        case 101:
                            talkWrapped = TextRenderer.wrapText(hintStrings[4],
                                    0,
                                    wrapWidth);
                            break;
                        case 102:
                            talkWrapped = TextRenderer.wrapText(hintStrings[5],
                                    0,
                                    wrapWidth);
                            break;
                        case 104:
                            talkWrapped = TextRenderer.wrapText(hintStrings[6],
                                    0,
                                    wrapWidth);
                            break;
                        case 105:
                            talkWrapped = TextRenderer.wrapText(hintStrings[7],
                                    0,
                                    wrapWidth);
                            break;
                        case 106:
                            talkWrapped = TextRenderer.wrapText(hintStrings[8],
                                    0,
                                    wrapWidth);
                            break;
                        case 107:
                            talkWrapped = TextRenderer.wrapText(hintStrings[9],
                                    0,
                                    wrapWidth);
                            break;
                        case 108:
                            talkWrapped = TextRenderer.wrapText(hintStrings[10],
                                    0,
                                    wrapWidth);
                            break;
                        case 109:
                            talkWrapped = TextRenderer.wrapText(hintStrings[11],
                                    0,
                                    wrapWidth);
                            break;
                        case 110:
                            talkWrapped = TextRenderer.wrapText(hintStrings[12],
                                    0,
                                    wrapWidth);
                            break;
                        case 111:
                            talkWrapped = TextRenderer.wrapText(hintStrings[13],
                                    0,
                                    wrapWidth);
                            break;
                        case 112:
                            talkWrapped = TextRenderer.wrapText(hintStrings[14],
                                    0,
                                    wrapWidth);
                            break;
                        case 113:
                            talkWrapped = TextRenderer.wrapText(hintStrings[15],
                                    0,
                                    wrapWidth);
                            break;
                        case 114:
                            talkWrapped = TextRenderer.wrapText(hintStrings[16],
                                    0,
                                    wrapWidth);
                            break;
                        case 115:
                            talkWrapped = TextRenderer.wrapText(hintStrings[17],
                                    0,
                                    wrapWidth);
                            break;
                        case 116:
                            talkWrapped = TextRenderer.wrapText(hintStrings[18],
                                    0,
                                    wrapWidth);
                            break;
                        case 117:
                            talkWrapped = TextRenderer.wrapText(hintStrings[19],
                                    0,
                                    wrapWidth);
                            break;

                        default:
                            break;
                    }
                }

                // The bubble grows by one small-font line plus 1 px per wrapped line. The catch
                // covers a talkWrapped that is still null.
                try {
                    for (int i = 0; i < talkWrapped.length; i++) {
                        bubbleHeight += TextRenderer.smallFontHeight + 1;
                    }

                    talkCharIndex++;

                    if (talkCharIndex >= (talkWrapped.length * talkWrapped[0].length())) {
                        typeTimer
                                = 0;
                    }
                } catch (Exception ex) {
                }
                int bubbleX = 0;
                int pointerX = 0;
                // Even steps: robot on the right, odd steps: robot on the left
                if (talkStep % 2 == 0) {
                    bubbleX = 2;
                    // The clip shows the right half of robots.png at the right edge of the screen.
                    g.setClip(176 - robotsImage.getWidth() / 2 + 1, 0, robotsImage.getWidth() / 2, robotsImage.getHeight());
                    g.drawImage(robotsImage, 176 - robotsImage.getWidth() + 1, 0, 0);
                    g.setClip(0, 0, 176, 204);
                    pointerX = bubbleWidth + 2;
                } else {
                    // The clip shows the left half of robots.png at the left edge, and the bubble
                    // starts to its right.
                    g.setClip(0, 0, robotsImage.getWidth() / 2, robotsImage.getHeight());
                    g.drawImage(robotsImage, 0, 0, 0);
                    g.setClip(0, 0, 176, 204);
                    bubbleX = 2 + robotsImage.getWidth() / 2 - 1;
                    pointerX = bubbleX - arrowImages[4].getWidth() + 1;
                }

                // typeTimer cycles through 0, 1 and 2.
                typeTimer++;

                if (typeTimer == 3) {
                    typeTimer = 0;
                }

                // Goal bubbles get one extra line for the marker drawn in their corner.
                if (talkCase == 0 || talkCase == 13) {
                    bubbleHeight += TextRenderer.smallFontHeight;

                }

                g.setColor(0xF0DAA3);

                g.fillRect(bubbleX, 2, bubbleWidth, bubbleHeight);
                g.setColor(0x804113);
                g.drawRect(bubbleX, 2, bubbleWidth, bubbleHeight);

                // Pointer frame 4 on even pages and 5 on odd ones, always 10 px from the top.
                g.drawImage(arrowImages[talkStep % 2 + 4], pointerX, 10, 0);

                for (int i = 0; i < talkWrapped.length; i++) {
                    TextRenderer.drawStyledText(talkWrapped[i], g,
                            bubbleX + 5,
                            2 + i * (TextRenderer.smallFontHeight + 1)
                            + 3, 0);
                }

                if (talkCase == 0 || talkCase == 13) {
                    TextRenderer.drawStyledText(puzzleHint[0], g,
                            bubbleX + bubbleWidth - TextRenderer.smallFontHeight - 1,
                            bubbleHeight + 2 - TextRenderer.smallFontHeight - 1,
                            0);
                }

                return true;

            }
        }

        // Reached for talkCase -1 or when the pages are used up.
        setTalkCase(-1);
        talkWrapped = null;

        return false;

    }

    /**
     * Builds str, a space, then the names of the goal entities separated by commas, each name
     * once, ending with ".". It returns a fixed message when there are no goals. Example: goal
     * entities of types 3 and 10 give str + " " + objectNames[3] + ", " + objectNames[10] + ".".
     */
    private static String describeGoals(String str) {
        if (!Game.hasGoals()) {
            return "No goals defined.";
        }

        String result = str + " ";
        boolean firstActiveFound = false;
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short entityId;
            int group;
            // Only entities with a nonzero goal group count. Group 1 lists object types and group
            // 2 lists targets. A priority of -1 excludes the entity.
            if ((group = EntityManager.getGoalGroup(entityId = EntityManager.activeIndices[i])) != 0) {
                if (group == 1 && EntityManager.getPriority(entityId) != -1) {
                    switch (EntityManager.getType(entityId)) {
                        case 3:
                            // Each type is added only while its name is not yet in the result. The
                            // check is a substring match on the whole result, including str.
                            if (result.indexOf(objectNames[3]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[3];
                            }
                            break;
                        case 4:
                            if (result.indexOf(objectNames[4]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[4];
                            }
                            break;

                        case 7:
                            if (result.indexOf(objectNames[7]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                // Type 7 is preceded by effectWords[3] or [4] depending on the
                                // entity's mode.
                                result += (EntityManager.getMode(entityId) == 0) ? effectWords[3] : effectWords[4];
                                result += " ";
                                result += objectNames[7];
                            }
                            break;

                        case 10:
                            if (result.indexOf(objectNames[10]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[10];
                            }
                            break;

                        case 11:
                            if (result.indexOf(objectNames[11]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[11];
                            }
                            break;

                        case 12:
                            if (result.indexOf(objectNames[12]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[12];
                            }
                            break;
                        case 13:
                            if (result.indexOf(objectNames[13]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[13];
                            }
                            break;
                        case 14:
                            if (result.indexOf(objectNames[14]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                // Types 14 and 20 read as effectWords[0], the lower-cased on or
                                // off label for the mode, then the name.
                                result += effectWords[0];
                                result += " ";
                                result += (EntityManager.getMode(entityId) == 0) ? toggleLabels[0].toLowerCase() : toggleLabels[1].toLowerCase();
                                result += " ";
                                result += objectNames[14];
                            }
                            break;
                        case 15:
                            if (result.indexOf(objectNames[15]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[15];
                            }
                            break;
                        case 16:
                            if (result.indexOf(objectNames[16]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[16];
                            }
                            break;

                        case 20:
                            if (result.indexOf(objectNames[20]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += effectWords[0];
                                result += " ";
                                result += (EntityManager.getMode(entityId) == 0) ? toggleLabels[0].toLowerCase() : toggleLabels[1].toLowerCase();
                                result += " ";
                                result += objectNames[20];
                            }
                            break;

                        case 21:
                            if (result.indexOf(objectNames[21]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[21];
                            }
                            break;
                        case 24:
                            if (result.indexOf(objectNames[24]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[24];
                            }
                            break;
                        case 25:
                            if (result.indexOf(objectNames[25]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                // Types 25, 26 and 27 take a mode word from effectWords before the
                                // name.
                                result += (EntityManager.getMode(entityId) == 0) ? effectWords[1] : effectWords[6];
                                result += " ";
                                result += objectNames[25];
                            }
                            break;
                        case 26:
                            if (result.indexOf(objectNames[26]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += (EntityManager.getMode(entityId) == 0) ? effectWords[5] : effectWords[6];
                                result += " ";
                                result += objectNames[26];
                            }
                            break;
                        case 27:
                            if (result.indexOf(objectNames[27]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += (EntityManager.getMode(entityId) == 0) ? effectWords[5] : effectWords[6];
                                result += " ";
                                result += objectNames[27];
                            }
                            break;
                        case 28:
                            if (result.indexOf(objectNames[28]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[28];
                            }
                            break;
                        case 29:
                            if (result.indexOf(objectNames[29]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[29];
                            }
                            break;
                        case 30:
                            if (result.indexOf(objectNames[30]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[30];
                            }
                            break;
                        case 31:
                            if (result.indexOf(objectNames[31]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[31];
                            }
                            break;
                        case 38:
                            if (result.indexOf(objectNames[38]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[38];
                            }
                            break;

                        case 39:
                            if (result.indexOf(objectNames[39]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[39];
                            }
                            break;

                        case 44:
                            if (result.indexOf(objectNames[44]) == -1) {
                                if (firstActiveFound) {
                                    result += ", ";
                                }
                                result += objectNames[44];
                            }
                            break;

                        default:
                            break;
                    }

                    // Set after any counted group 1 entity, so every later name is preceded by a
                    // comma.
                    firstActiveFound
                            = true;
                } else if (group == 2 && EntityManager.getPriority(entityId) != -1) {

                    // Types 2, 34 and 36 all appear under objectNames[2].
                    if ((EntityManager.getType(entityId) == 2
                            || EntityManager.getType(entityId) == 36 || EntityManager.getType(entityId) == 34)
                            && result.indexOf(objectNames[2]) == -1) {
                        if (firstActiveFound) {
                            result += ", ";
                        }
                        result += objectNames[2];
                    }

                    if (EntityManager.getType(entityId) == 9 && result.indexOf(objectNames[9]) == -1) {
                        if (firstActiveFound) {
                            result += ", ";
                        }
                        result += objectNames[9];
                    }

                    if (EntityManager.getType(entityId) == 26 && result.indexOf(objectNames[26]) == -1) {
                        if (firstActiveFound) {
                            result += ", ";
                        }
                        result += objectNames[26];
                    }

                    if (EntityManager.getType(entityId) == 27 && result.indexOf(objectNames[27]) == -1) {
                        if (firstActiveFound) {
                            result += ", ";
                        }
                        result += objectNames[27];
                    }
                    firstActiveFound
                            = true;
                }
            }

        }
        result += ".";
        return result;

    }

    /**
     * Loads a resource image. On IOException it prints the trace and returns a blank 1x1 mutable
     * image, so callers get an image to measure and draw.
     */
    public static Image loadImage(String name) {
        Image img = null;

        try {

            img = Image.createImage(name);
        } catch (IOException e) {
            img = Image.createImage(1, 1);
           e.printStackTrace();
        }

        return img;

    }

    /**
     * Draws lines[startIndex] to lines[startIndex + totalItems - 1] as a list, with selectedIndex
     * absolute. Once the selection passes the first page, the window moves so it sits on the last
     * row. Example: startIndex 15, six lines per page and selectedIndex 23 give offset 3, so rows
     * 18 to 23 show.
     */
    private static void drawPagedList(Graphics g, String[] lines, int startIndex, int totalItems) {
        int visibleStartOffset = 0;

        int linesPerPage = 0;
        // The saved list takes two subtitle lines from the page.
        if (state == 52) {
            linesPerPage = (GameConfig.scrollEndY - 2 * TextRenderer.lineSpacing) / TextRenderer.mediumFontHeight;
        } else {
            linesPerPage = GameConfig.scrollEndY / TextRenderer.mediumFontHeight;
        }

        if ((selectedIndex - startIndex) >= linesPerPage) {
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }

        // Scrolling down stays possible until the last item is selected.
        if (selectedIndex < startIndex + totalItems - 1) {
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        if ((selectedIndex - startIndex) >= linesPerPage) {
            visibleStartOffset = selectedIndex - startIndex - linesPerPage + 1;

        }

        int linesToRender = Math.min(totalItems, linesPerPage);
        int visibleEndIndex = startIndex + visibleStartOffset + linesToRender;
        int scrollTopYAdjusted = GameConfig.scrollEndY + 4;
        if (state == 52) {
            TextRenderer.drawScrollingText(toggleLabels[8], g, 0,
                    50,
                    2, true, false, 1);
        }
        if (state == 57) {
            TextRenderer.drawScrollingText(toggleLabels[9], g, 0,
                    50,
                    2, true, false, 1);
        }
        if (state == 58) {
            TextRenderer.drawScrollingText(toggleLabels[10], g, 0,
                    50,
                    2, true, false, 1);
        }
        if (state == 59) {
            TextRenderer.drawScrollingText(toggleLabels[11], g, 0,
                    50,
                    2, true, false, 1);
        }
        if (state == 60) {
            TextRenderer.drawScrollingText(toggleLabels[12], g, 0,
                    50,
                    2, true, false, 1);
        }
        int topRowY = 50 + TextRenderer.largeFontHeight;

        // Empty lists show a message instead. The saved list's message depends on whether the
        // workshop is unlocked.
        if (totalItems == 0) {
            String[] textWrapped = null;
            if (state == 52) {
                if (levelProgress <= tierOneCount + tierTwoCount) {
                    textWrapped = TextRenderer.wrapText(toggleLabels[17], 1, GameConfig.itemWidth);
                } else {
                    textWrapped = TextRenderer.wrapText(toggleLabels[2], 1, GameConfig.itemWidth);
                }
            }
            if (state == 58) {
                textWrapped = TextRenderer.wrapText(toggleLabels[15], 1, GameConfig.itemWidth);
            }
            if (state == 59) {
                textWrapped = TextRenderer.wrapText(toggleLabels[16], 1, GameConfig.itemWidth);
            }
            if (state == 60) {
                textWrapped = TextRenderer.wrapText(toggleLabels[17], 1, GameConfig.itemWidth);
            }

            int startY = GameConfig.scrollStartY;

            for (int i = 0; i < textWrapped.length; i++) {
                TextRenderer.drawStyledText(textWrapped[i], g,
                        (176 - TextRenderer.getTextWidth(textWrapped[i], 1, false)) / 2,
                        (204 - startY - TextRenderer.mediumFontHeight * (textWrapped.length) - 28) / 2 + startY + TextRenderer.mediumFontHeight * i,
                        1);
            }

        } else {

            // talkCase and compactLayout are changed for the first subtitle's call only, then set
            // to -1 and false.
            if (state == 52) {
                talkCase
                        = 200;
                compactLayout = true;
                TextRenderer.drawScrollingText(toggleLabels[13], g, 0,
                        53 + TextRenderer.largeFontHeight + 2,
                        0, true, false, 2);

                compactLayout = false;
                talkCase = -1;
                TextRenderer.drawScrollingText(toggleLabels[14], g, 0,
                        53 + TextRenderer.lineSpacing + 2 + TextRenderer.largeFontHeight,
                        0, true, false, 3);
                // Rows move down under the two subtitles, and the down arrow's offset shrinks to
                // match.
                topRowY += 2 * TextRenderer.lineSpacing - 1;
                scrollTopYAdjusted -= 2 * TextRenderer.lineSpacing + (GameConfig.scrollEndY / TextRenderer.mediumFontHeight - linesPerPage) * TextRenderer.mediumFontHeight / 2;
                scrollTopYAdjusted += 4;
            }

            // Centres the visible rows between the title and the 28 px button margin.
            int curY = topRowY + (204 - topRowY - linesToRender * TextRenderer.mediumFontHeight - 28) / 2;
            if (totalItems > linesPerPage) {
                drawScrollArrows(g, curY - 3, scrollTopYAdjusted);
            }

            for (int i = startIndex + visibleStartOffset; i < visibleEndIndex; i++) {
                // Moving up onto the last visible row ends the slide.
                if (selectedIndex == visibleEndIndex - 1 && !scrollDown) {
                    scrollAnimating = false;
                }
                if (i == selectedIndex) {
                    if (scrollAnimating) {

                        if (scrollDown) {

                            drawSlideText(g, lines[i - 1],
                                    lines[i],
                                    curY + TextRenderer.mediumFontHeight * (i - visibleStartOffset - startIndex - 1),
                                    scrollDown, 1, scrollStep);
                        } else {
                            // Once the window has moved, an upward slide draws a single frame at
                            // step 3 and ends.
                            if (selectedIndex - startIndex - visibleStartOffset >= linesPerPage) {
                                scrollStep = 3;
                            }
                            drawSlideText(g, lines[i + 1],
                                    lines[i],
                                    curY + TextRenderer.mediumFontHeight * (i - visibleStartOffset - startIndex + 1),
                                    scrollDown, 1, scrollStep);
                        }

                        scrollStep++;

                        if (scrollStep >= 3) {
                            scrollAnimating = false;
                            scrollStep = 0;
                        }
                    } else {

                        drawArrows(g, lines[i], 0, curY + TextRenderer.mediumFontHeight * (i - visibleStartOffset - startIndex) - 2, 1);
                    }
                }
                TextRenderer.drawScrollingText(lines[i], g, 0,
                        curY + TextRenderer.mediumFontHeight * (i - visibleStartOffset - startIndex),
                        1, (i == selectedIndex), false, 0);
            }
        }
    }

    /**
     * Workshop intro. Until levelProgress passes tierOneCount + tierTwoCount, it shows the locked
     * message with only a back tab. Otherwise it draws the level background, or the menu image,
     * and talk case 13.
     */
    private static void drawWorkShopHello(Graphics g) {
        if (levelProgress <= tierOneCount + tierTwoCount) {
            compactLayout = false;
            String[] textWrapped = TextRenderer.wrapText(toggleLabels[17], 1, GameConfig.itemWidth);
            int startY = GameConfig.scrollStartY;
            for (int i = 0; i < textWrapped.length; i++) {
                TextRenderer.drawStyledText(textWrapped[i], g,
                        (176 - TextRenderer.getTextWidth(textWrapped[i], 1, false)) / 2,
                        (204 - startY - TextRenderer.mediumFontHeight * (textWrapped.length) - 28) / 2 + startY + TextRenderer.mediumFontHeight * i - TextRenderer.largeFontHeight,
                        1);
            }
            drawSideTabs(g, 8, 2);
            return;
        }

        if (GameCanvas.levelBackground != null) {
            g.drawImage(GameCanvas.levelBackground, 0, 0, 0);
        } else {
            g.drawImage(GameCanvas.menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        talkCase = 13;
        DebugLog.trace("drawWorkShopHello; talkCase = ROB_WORK_SHOP_HELLO");

        drawTalkBubble(g);
        drawSideTabs(g, 0, 2);
    }

    /**
     * Background picker, locked the same way. Otherwise it shows the chosen background with arrows
     * at the left and right edges at y 102, and talk case 1.
     */
    private static void drawBackgroundPicker(Graphics g) {
        if (levelProgress <= tierOneCount + tierTwoCount) {
            compactLayout = false;
            String[] textWrapped = TextRenderer.wrapText(toggleLabels[17], 1, GameConfig.itemWidth);

            int startY = GameConfig.scrollStartY;

            for (int i = 0; i < textWrapped.length; i++) {
                TextRenderer.drawStyledText(textWrapped[i], g,
                        (176 - TextRenderer.getTextWidth(textWrapped[i], 1, false)) / 2,
                        (204 - startY - TextRenderer.mediumFontHeight * (textWrapped.length) - 28) / 2 + startY + TextRenderer.mediumFontHeight * i - TextRenderer.largeFontHeight,
                        1);
            }
            drawSideTabs(g, 8, 2);
            return;
        }

        if (GameCanvas.levelBackground != null) {
            g.drawImage(GameCanvas.levelBackground, 0, 0, 0);
        } else {
            g.drawImage(GameCanvas.menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // Frame 1 goes at the left edge and frame 0 at the right.
        g.drawImage(arrowImages[1], 2,
                102, Graphics.LEFT | Graphics.TOP);
        g.drawImage(arrowImages[0], 176 - arrowImages[0].getWidth() - 2,
                102, Graphics.LEFT | Graphics.TOP);
        talkCase = 1;
        drawTalkBubble(g);
        drawSideTabs(g, 0, 2);
    }

    /**
     * Draws text in font 1 inside a box centred on x 88, with 5 px padding on each side and a
     * height of the font plus 5, in the bubble colours.
     */
    public static void drawLabelBox(Graphics g, String text, int labelY) {
        int labelWidth = TextRenderer.getTextWidth(text, 1, false);
        g.setColor(0xF0DAA3);
        g.fillRect(88 - (labelWidth + 10) / 2, labelY, labelWidth + 10, TextRenderer.mediumFontHeight + 5);
        g.setColor(0x804113);
        g.drawRect(88 - (labelWidth + 10) / 2, labelY, labelWidth + 10, TextRenderer.mediumFontHeight + 5);
        TextRenderer.drawStyledText(text, g, 88 - (labelWidth + 10) / 2 + 5, labelY + 3, 1);
    }

}
