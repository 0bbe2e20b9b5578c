import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Play: loads levels and saved puzzles, takes the player's keys in state 50, runs the machine,
 * checks the goals, and keeps progress and the workshop's puzzles in the record store.
 *
 * A level is plain text, one item a line, numbers separated by spaces:
 *   bg N                      background /bgr/N.png
 *   stock TYPE COUNT          objects the player may place
 *   obj TYPE X Y FACING MODE PRIORITY FIXED
 *                             an object; PRIORITY other than -1 makes it a goal, FIXED 1 keeps
 *                             it where the level put it
 *   belt A B                  a type-17 belt between objects A and B (numbered from 0 in order)
 *   rope A B [P]              a type-18 rope, over the type-19 pulley P when given
 */
public final class Game {
    public static String recordStoreName = "progress";
    static final String puzzleStoreName = "puzzles";
    public static int level = 0;
    public static boolean workshop = false;
    public static boolean storyMode = false;
    public static boolean playingSaved = false;
    public static boolean placing = false;
    public static boolean canPlace = false;
    public static boolean starOnePending = false;
    public static boolean starTwoPending = false;
    public static int selectedEntity = -1;
    public static int targetEntity = -1;
    /**
     * The object grid, one row a type; rows GameUi.starIndexA and starIndexB hold the two link
     * markers 17 and 18.
     */
    static final short[] gridTypes = {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 24, 25, 26,
        27, 28, 29, 17, 18, 30, 31, 3, 34, 35, 36, 38, 39, 42, 44, 45, 46, 40, 41, 43};
    // The pulley chosen for a rope while its second end is still open.
    private static int middleEntity = -1;
    // The layout as it stood when the machine was started; stopping builds it again.
    private static String runLayout;
    private static int bgIndex = 0;
    private static boolean movingPlaced = false;
    private static int takenX, takenY;
    /**
     * These are indexed by entity id, so ids must stay below 55.
     */
    private static int[] startState = new int[55];
    // Which of the listed objects were the level's own when the machine was started.
    private static boolean[] fixedAtRun = new boolean[55];
    // The goals as they stood when the machine was started.
    private static int[] goalIds = new int[55];
    private static int goalCount = 0;
    private static int tutorialStep = -1;
    private static int labelTimer = 0;
    private static final int PLAY_HEIGHT = 180;
    // Steps a run may take before the player is told to read the goals again.
    private static final int HINT_STEPS = 600;

    public static void init() {
        cancelAction();
        GameCanvas.resetLevelState();
        clearLevel();
        fillObjectCounts(null);
        if (workshop) {
            GameUi.compactLayout = true;
            GameCanvas.inGame = true;
            GameCanvas.objectMenuOpen = true;
            bgIndex = GameUi.bgImageIndex;
            tutorialStep = -1;
            SoundPlayer.stop();
        }
    }

    /**
     * Decodes every animation of the sprite archive, sets up the engine tables, and reads back
     * progress and the saved puzzles' names.
     */
    public static void prepare() {
        // Animation ids 0 to 46; each slot of the list holds its own id.
        int[] list = new int[47];
        for (int i = 0; i < list.length; i++) {
            list[i] = i;
        }
        byte[][] data = new byte[list.length][];
        AnimationControl.initTables(list);
        // The archive stays open for the whole loop and is closed only after the last animation is
        // read.
        DataArchive.loadDataFile(GameAssets.spriteArchive, 0);
        for (int i = 0; i < list.length; i++) {
            AnimationControl.loadAnimation(list, data, i);
            AnimationControl.decodeAnimation(list, data, i);
        }
        DataArchive.closeDataFile();
        AnimationControl.initSettings();
        GameCanvas.spritesPreloaded = true;
        EntityManager.initTypeStats();
        BattleWorld.initArrays();
        loadProgress();
        loadSavedNames();
    }

    // ---------------------------------------------------------------- progress and puzzles

    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match loadProgress. If a record is shorter, the read stops at
            // the end with an exception, which is logged, and the fields read so far are kept.
            out.writeInt(level);
            out.writeInt(GameUi.levelProgress);
            out.writeUTF(GameUi.mechName);
            for (int i = 0; i < GameUi.optionToggles.length; i++) {
                out.writeBoolean(GameUi.optionToggles[i]);
            }
            out.writeInt(GameUi.languageIndex);
            out.writeBoolean(GameUi.isNewGame);
            out.writeBoolean(GameUi.nameEntryFirst);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // Record ids start at 1 in a fresh store, so the first addRecord creates record 1,
            // which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DebugLog.error("saveProgress " + e);
        }
    }

    static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                level = in.readInt();
                GameUi.levelProgress = in.readInt();
                GameUi.mechName = in.readUTF();
                for (int i = 0; i < GameUi.optionToggles.length; i++) {
                    GameUi.optionToggles[i] = in.readBoolean();
                }
                GameUi.languageIndex = in.readInt();
                GameUi.isNewGame = in.readBoolean();
                GameUi.nameEntryFirst = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DebugLog.error("loadProgress " + e);
        }
    }

    /**
     * Each saved puzzle is one record: its name, then its layout in the level format.
     */
    static void loadSavedNames() {
        GameUi.savedCount = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(puzzleStoreName, true);
            // Deleted ids throw and are skipped, so list positions are not record ids; deleteSaved
            // therefore finds the record by name. The second string is the layout savePuzzle
            // writes.
            for (int id = 1; id < store.getNextRecordID() && GameUi.savedCount < GameUi.savedNames.length; id++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    GameUi.savedNames[GameUi.savedCount] = in.readUTF();
                    GameUi.savedDescriptions[GameUi.savedCount] = in.readUTF();
                    GameUi.savedCount++;
                } catch (Exception deleted) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DebugLog.error("loadSavedNames " + e);
        }
    }

    private static int findRecord(RecordStore store, String name) throws Exception {
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(name)) {
                    return id;
                }
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
            }
        }
        return -1;
    }

    /**
     * Saves what is built under the name, replacing a puzzle of that name. A puzzle without goals
     * is not saved.
     */
    public static void savePuzzle(String name) {
        // Without goals nothing is saved, but the workshop is still left below.
        if (hasGoals()) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(name);
                // Without stock lines, a saved puzzle is played with only the objects it holds.
                out.writeUTF(writeLayout(false));
                byte[] record = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(puzzleStoreName, true);
                int id = findRecord(store, name);
                if (id == -1) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(id, record, 0, record.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                DebugLog.error("savePuzzle " + e);
            }
            loadSavedNames();
        }
        workshop = false;
        GameUi.loadFromSlot = false;
    }

    public static void deleteSaved(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(puzzleStoreName, true);
            int id = findRecord(store, GameUi.savedNames[index]);
            if (id != -1) {
                store.deleteRecord(id);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DebugLog.error("deleteSaved " + e);
        }
        loadSavedNames();
    }

    /**
     * Opens a saved puzzle: in the workshop for editing when Game.workshop is set, else to play.
     */
    public static void openSaved(int index) {
        boolean edit = workshop;
        init();
        workshop = edit;
        playingSaved = !edit;
        storyMode = false;
        GameUi.replayingLevel = false;
        // When playing, every object is made fixed; when editing, objects keep their own FIXED
        // value.
        buildLayout(GameUi.savedDescriptions[index], !edit);
        fillObjectCounts(null);
        startPlay();
        if (edit) {
            GameUi.setTalkCase(-1);
        } else {
            GameUi.setTalkCase(0);
        }
    }

    // ---------------------------------------------------------------- levels

    static String readLayout(int number) {
        DataArchive.loadDataFile("/layouts.dat", 0);
        DataArchive.seekEntry("/" + number + ".txt");
        byte[] text = new byte[DataArchive.remaining()];
        DataArchive.readBytes(text);
        DataArchive.closeDataFile();
        try {
            // Each byte becomes one character, as PackData wrote ISO-8859-1. If that encoding is
            // not supported, the platform default is used.
            return new String(text, "ISO8859_1");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(text);
        }
    }

    /**
     * Loads a story or tier-list level: its layout, its stock, its background and its goal talk.
     */
    public static void startLevel(int number) {
        workshop = false;
        playingSaved = false;
        init();
        String layout = readLayout(number);
        buildLayout(layout, true);
        fillObjectCounts(layout);
        TextRenderer.loadLevelInfo(number);
        if (storyMode) {
            saveProgress();
        }
        // The tutorial runs only in story mode, in tier one, and when option 3 is on.
        tutorialStep = (storyMode && level < GameUi.tierOneCount && GameUi.optionToggles[3]) ? 0 : -1;
        startPlay();
        GameUi.setTalkCase(0);
    }

    private static void startPlay() {
        GameCanvas.levelBackground = GameUi.loadImage("/bgr/" + bgIndex + ".png");
        GameCanvas.resetLevelState();
        GameCanvas.inGame = true;
        GameCanvas.objectMenuOpen = true;
        GameUi.compactLayout = true;
        GameUi.editMode = false;
        GameUi.setState(50);
        GameUi.selectedIndex = 1;
        selectedEntity = nextEntity(-1);
        SoundPlayer.stop();
    }

    /**
     * Fills GameUi.objectCounts with one row per grid type and the stock the layout gives; no
     * layout leaves every count at 0, as the workshop shows them.
     */
    static void fillObjectCounts(String layout) {
        GameUi.objectCounts = new short[gridTypes.length][2];
        for (int i = 0; i < gridTypes.length; i++) {
            GameUi.objectCounts[i][0] = gridTypes[i];
        }
        String[] lines = lines(layout);
        for (int i = 0; i < lines.length; i++) {
            // values runs on every line before its keyword is checked, so any line with a
            // non-number after its first word throws NumberFormatException.
            int[] v = values(lines[i]);
            if (lines[i].startsWith("stock") && gridRow(v[0]) != -1) {
                GameUi.objectCounts[gridRow(v[0])][1] += v[1];
            }
        }
    }

    static int gridRow(int type) {
        for (int i = 0; i < gridTypes.length; i++) {
            if (gridTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    private static String[] lines(String text) {
        if (text == null) {
            return new String[0];
        }
        java.util.Vector found = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            // trim also removes the CR of a CRLF line ending; only a '#' at the start of the
            // trimmed line marks a comment.
            if (line.length() > 0 && line.charAt(0) != '#') {
                found.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    // The numbers after a line's keyword.
    private static int[] values(String line) {
        java.util.Vector found = new java.util.Vector();
        // Everything before the first space is skipped. A line without a space gives no numbers,
        // and tabs do not separate.
        int start = line.indexOf(' ');
        while (start != -1 && start < line.length()) {
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            if (end > start) {
                found.addElement(line.substring(start, end));
            }
            start = end;
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) found.elementAt(i));
        }
        return result;
    }

    /**
     * Spawns the objects and links of a layout. Fixed objects (and all of them when fixed is
     * set) stay where they are; the others are the player's.
     */
    static void buildLayout(String layout, boolean fixed) {
        String[] lines = lines(layout);
        // ids is indexed by the order of obj lines, so a belt or rope line must come after both of
        // the objects it names.
        short[] ids = new short[lines.length];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] v = values(lines[i]);
            if (lines[i].startsWith("bg")) {
                bgIndex = v[0];
            } else if (lines[i].startsWith("obj")) {
                short id = EntityManager.spawn(v[0], v[1], v[2], true);
                ids[count++] = id;
                if (v[3] != 0) {
                    turn(id, v[3]);
                }
                if (v[4] != 0 && v[0] != 3) {
                    EntityManager.setDirection(id, v[4]);
                }
                EntityManager.setPriority(id, v[5]);
                // Group 0 keeps an object fixed. writeLayout writes FIXED 0 for objects whose
                // entities[id][16] is 1, the ones playerOwns treats as the player's.
                EntityManager.setGroup(id, (fixed || v[6] == 1) ? 0 : 1);
            } else if (lines[i].startsWith("belt")) {
                Linkage.addLink(ids[v[0]], ids[v[1]]);
            } else if (lines[i].startsWith("rope")) {
                if (v.length > 2) {
                    Linkage.pairThroughMiddle(ids[v[0]], ids[v[1]], ids[v[2]]);
                } else {
                    Linkage.pairUnitsChain(ids[v[0]], ids[v[1]]);
                }
            }
        }
        EntityManager.updatePositions();
    }

    // Objects a layout lists: not link markers, nor the parts that spawn adds by itself.
    private static boolean listed(int id) {
        int type = EntityManager.getType(id);
        return type != 17 && type != 18 && type != 37 && !(type == 23 && EntityManager.getPartner(id) != -1);
    }

    /**
     * Writes the objects and links as they stand now in the level format.
     */
    static String writeLayout(boolean withStock) {
        StringBuffer text = new StringBuffer("bg " + bgIndex + "\n");
        if (withStock) {
            for (int i = 0; i < GameUi.objectCounts.length; i++) {
                if (GameUi.objectCounts[i][1] > 0) {
                    text.append("stock " + GameUi.objectCounts[i][0] + " " + GameUi.objectCounts[i][1] + "\n");
                }
            }
        }
        int[] number = new int[55];
        int count = 0;
        // Objects are numbered in activeIndices order. restoreFixed and startRun count listed
        // objects in that same order, so fixedAtRun[count] matches only if a rebuild brings them
        // back in this order.
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short id = EntityManager.activeIndices[i];
            if (listed(id)) {
                number[id] = count++;
                text.append("obj " + EntityManager.getType(id) + " " + EntityManager.getX(id) + " " + EntityManager.getY(id) + " "
                        + BattleWorld.unitStates[id][12] + " " + EntityManager.getMode(id) + " " + EntityManager.getPriority(id)
                        + " " + (EntityManager.entities[id][16] == 1 ? 0 : 1) + "\n");
            }
        }
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short id = EntityManager.activeIndices[i];
            int other = BattleWorld.unitStates[id][13];
            // Each belt is written once, from its lower id.
            if (listed(id) && Linkage.isLinked(id) && other > id) {
                text.append("belt " + number[id] + " " + number[other] + "\n");
            }
            other = BattleWorld.unitStates[id][14];
            // Pulleys are never written as rope ends; a rope's pulley number is added only when
            // isChainFixed is true for the pair.
            if (listed(id) && EntityManager.getType(id) != 19 && Linkage.isPairedWith(id, other) && other > id) {
                int pulley = BattleWorld.unitStates[id][19];
                text.append("rope " + number[id] + " " + number[other]
                        + (Linkage.isChainFixed(id, other) ? " " + number[pulley] : "") + "\n");
            }
        }
        return text.toString();
    }

    /**
     * Removes every object of the level.
     */
    public static void clearLevel() {
        if (EntityManager.entities == null) {
            return;
        }
        while (EntityManager.entityCount > 0) {
            // The loop ends only when remove lowers entityCount.
            EntityManager.remove(EntityManager.activeIndices[0]);
        }
        AnimationControl.removeOneShotSprites();
        selectedEntity = -1;
        targetEntity = -1;
        placing = false;
        movingPlaced = false;
    }

    /**
     * resetLevel(false) puts every object back where it stood when the machine was started;
     * resetLevel(true) then leaves the run: the machine stands still and the selection starts
     * again.
     */
    public static void resetLevel(boolean leaveRun) {
        if (!leaveRun) {
            // Without a saved run layout this does nothing, so a second call is harmless.
            if (runLayout != null) {
                clearLevel();
                buildLayout(runLayout, false);
                restoreFixed();
                runLayout = null;
            }
            return;
        }
        Session.active = false;
        GameCanvas.speedMode = 0;
        GameCanvas.stepCount = 0;
        GameCanvas.objectMenuOpen = true;
        selectedEntity = nextEntity(-1);
    }

    // Objects that were the level's own before the run stay fixed after it.
    private static void restoreFixed() {
        int count = 0;
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short id = EntityManager.activeIndices[i];
            if (listed(id)) {
                if (fixedAtRun[count++]) {
                    EntityManager.setGroup(id, 0);
                }
            }
        }
    }

    // ---------------------------------------------------------------- the machine

    private static void startRun() {
        // A carried new object goes back to the stock before the snapshot, so it is not part of
        // the run layout.
        cancelAction();
        int count = 0;
        goalCount = 0;
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short id = EntityManager.activeIndices[i];
            // State and action are packed into one int; the value stays unambiguous only while the
            // action is below 100.
            startState[id] = BattleWorld.unitStates[id][11] * 100 + EntityManager.getAction(id);
            if (EntityManager.getPriority(id) != -1 && EntityManager.getGoalGroup(id) != 0) {
                goalIds[goalCount++] = id;
            }
            if (listed(id)) {
                fixedAtRun[count++] = EntityManager.entities[id][16] != 1;
            }
        }
        // The snapshot is taken before the session opens, so stopping returns to the layout as it
        // was before the run.
        runLayout = writeLayout(false);
        Session.open();
        GameCanvas.objectMenuOpen = false;
        placing = false;
        playSound(2);
        tutorial(4, 106);
    }

    /**
     * The left soft key starts the machine and steps through the speeds; after the fastest it
     * stops the machine and puts everything back.
     */
    static void stepSpeed() {
        if (GameCanvas.speedMode == 0) {
            startRun();
            GameCanvas.speedMode = 1;
        } else if (GameCanvas.speedMode == 1) {
            GameCanvas.speedMode = 2;
        } else {
            Session.close();
            resetLevel(true);
            if (tutorialStep >= 0) {
                GameUi.setTalkCase(tutorialStep < 7 ? 107 : 108);
                // Talk 107 shows before stage 7 and 108 after; the stage never drops.
                tutorialStep = Math.max(tutorialStep, 7);
            } else if (!workshop && !playingSaved) {
                GameUi.setTalkCase(8);
            }
        }
    }

    /**
     * A goal is met once its object is gone or its state differs from the one it had when the
     * machine was started.
     */
    static boolean goalsMet() {
        for (int i = 0; i < goalCount; i++) {
            int id = goalIds[i];
            // A removed object counts as a met goal.
            if (EntityManager.entities[id] != null
                    && BattleWorld.unitStates[id][11] * 100 + EntityManager.getAction(id) == startState[id]) {
                return false;
            }
        }
        // A level without goals is never won.
        return goalCount > 0;
    }

    public static boolean hasGoals() {
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short id = EntityManager.activeIndices[i];
            if (EntityManager.getPriority(id) != -1 && EntityManager.getGoalGroup(id) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one frame of play: moves a carried object with the held direction keys, and while the
     * machine runs ticks the world once or twice and checks the goals.
     */
    static void update() {
        carry();
        if (Session.active) {
            // speedMode ticks per frame: 0 when stopped, then 1, then 2.
            for (int step = 0; step < GameCanvas.speedMode; step++) {
                EntityManager.tick();
                // The hint shows once, exactly at step 600; stepCount restarts when the run is
                // left.
                if (++GameCanvas.stepCount == HINT_STEPS && !workshop) {
                    GameUi.setTalkCase(11);
                }
                if (goalsMet()) {
                    win();
                    // Returning here stops the remaining ticks and skips this frame's animation
                    // update.
                    return;
                }
            }
        }
        AnimationControl.update();
        if (tutorialStep == 0 && GameUi.talkCase == -1) {
            if (level == 0) {
                tutorial(1, 104);
            } else {
                // The later levels of the tier give one tip each after their goal talk.
                tutorial(10, 113 + (level - 1) % 5);
            }
        }
        if (placing && !movingPlaced) {
            tutorial(2, 101);
        }
        if (labelTimer > 0) {
            labelTimer--;
        }
    }

    // Moves the carried object by the direction keys held down.
    private static void carry() {
        if (placing && selectedEntity != -1 && EntityManager.entities[selectedEntity] != null) {
            int dx = (GameUi.keyLeftPressed ? -2 : 0) + (GameUi.keyRightPressed ? 2 : 0);
            int dy = (GameUi.keyUpPressed ? -2 : 0) + (GameUi.keyDownPressed ? 2 : 0);
            // The object is kept inside the 176 by PLAY_HEIGHT area. A width of 20 limits x to
            // 0..156.
            int x = Math.max(0, Math.min(176 - BattleWorld.units[selectedEntity][0], EntityManager.getX(selectedEntity) + dx));
            int y = Math.max(0, Math.min(PLAY_HEIGHT - BattleWorld.units[selectedEntity][1], EntityManager.getY(selectedEntity) + dy));
            // canPlace is refreshed only when the object actually moves.
            if (dx != 0 || dy != 0) {
                moveTo(selectedEntity, x, y);
            }
        }
    }

    private static void win() {
        Session.active = false;
        GameCanvas.speedMode = 0;
        GameUi.setTalkCase(-1);
        GameUi.setState(56);
        GameUi.selectedIndex = 0;
        // The last story level gets talk 10 in place of 9.
        if (storyMode && level == GameUi.tierOneCount + GameUi.tierTwoCount + GameUi.tierThreeCount - 1) {
            GameUi.setTalkCase(10);
        } else if (storyMode || GameUi.replayingLevel) {
            GameUi.setTalkCase(9);
        }
        if (GameUi.optionToggles[0]) {
            SoundPlayer.play(6, false);
        }
    }

    static void playSound(int index) {
        if (GameUi.optionToggles[0]) {
            SoundPlayer.play(index, false);
        }
    }

    // Moves to the next tutorial stage and shows its hint while the tutorial is on.
    private static void tutorial(int stage, int talk) {
        // Stages only rise, so each hint shows at most once and an earlier stage is ignored.
        if (tutorialStep >= 0 && tutorialStep < stage) {
            tutorialStep = stage;
            GameUi.setTalkCase(talk);
        }
    }

    // Shows a hint of the links whenever the tutorial is on.
    private static void hint(int talk) {
        if (tutorialStep >= 0) {
            GameUi.setTalkCase(talk);
        }
    }

    public static int tutorialStage() {
        return tutorialStep;
    }

    public static int findLevelIndex(boolean story) {
        return story ? level : GameUi.talkIndex;
    }

    // ---------------------------------------------------------------- selection and placing

    /**
     * The next object after id in slot order, leaving out the parts that follow another object;
     * -1 after the last.
     */
    public static int nextEntity(int id) {
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short next = EntityManager.activeIndices[i];
            // Returns the first id above id in activeIndices order.
            if (next > id && (listed(next) || EntityManager.isPlayerOwned(next))) {
                return next;
            }
        }
        return -1;
    }

    private static int previousEntity(int id) {
        int found = -1;
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short next = EntityManager.activeIndices[i];
            // With id -1, this finds the last selectable object.
            if ((id == -1 || next < id) && (listed(next) || EntityManager.isPlayerOwned(next))) {
                found = next;
            }
        }
        return found;
    }

    /**
     * Shows the selected object's name for a moment.
     */
    public static void refreshSelection() {
        labelTimer = 20;
    }

    private static boolean playerOwns(int id) {
        return id != -1 && EntityManager.entities[id] != null && EntityManager.entities[id][16] == 1;
    }

    /**
     * An object may be put down inside the play area where it overlaps no other object.
     */
    public static boolean checkPlacement() {
        int id = selectedEntity;
        if (id == -1 || EntityManager.entities[id] == null) {
            return false;
        }
        int x = EntityManager.getX(id);
        int y = EntityManager.getY(id);
        // The play area is 176 wide and PLAY_HEIGHT (180) high.
        if (x < 0 || y < 0 || x + BattleWorld.units[id][0] > 176 || y + BattleWorld.units[id][1] > PLAY_HEIGHT) {
            return false;
        }
        int partner = EntityManager.getPartner(id);
        for (int i = 0; i < EntityManager.entityCount; i++) {
            short other = EntityManager.activeIndices[i];
            // Link markers and the object's own partner never block a placement.
            if (other != id && other != partner && EntityManager.getType(other) != 17 && EntityManager.getType(other) != 18
                    && (BattleWorld.collides(id, other, 0, 1) || (partner != -1 && BattleWorld.collides(partner, other, 0, 1)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A rope's end may be no pulley; the pulley may come only between its two ends.
     */
    public static boolean checkStarPlacement() {
        if (selectedEntity == -1) {
            return false;
        }
        if (EntityManager.getType(selectedEntity) == 19) {
            return targetEntity != -1 && middleEntity == -1;
        }
        return true;
    }

    // Whether id can take the next end of the pending link.
    private static boolean starCandidate(int id) {
        if (starOnePending) {
            return targetEntity == -1 ? Linkage.canTakeLink(id) : Linkage.canLink(targetEntity, id);
        }
        if (EntityManager.getType(id) == 19) {
            return targetEntity != -1 && middleEntity == -1;
        }
        // && binds tighter than ?:, so both pair checks apply only once the first end is chosen.
        return targetEntity == -1 ? Linkage.canTakePair(id) : Linkage.canPairWith(targetEntity, id) && Linkage.canTakePair(id);
    }

    /**
     * The first object after the selection that can take the pending link's next end, or -1.
     */
    public static int findStar() {
        int id = selectedEntity;
        // At most entityCount steps are taken, wrapping from the last object to the first, so the
        // current selection is tried last.
        for (int i = 0; i < EntityManager.entityCount; i++) {
            id = nextEntity(id);
            if (id == -1) {
                id = nextEntity(-1);
            }
            if (id != -1 && id != targetEntity && id != middleEntity && listed(id) && starCandidate(id)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Gives up what is pending: a link marker goes back to the stock, a new object too, and a
     * moved one goes back where it was taken.
     */
    public static void cancelAction() {
        if (starOnePending) {
            GameUi.objectCounts[GameUi.starIndexA][1]++;
        }
        if (starTwoPending) {
            GameUi.objectCounts[GameUi.starIndexB][1]++;
        }
        starOnePending = false;
        starTwoPending = false;
        targetEntity = -1;
        middleEntity = -1;
        // entities may still be null when init runs before the engine tables exist.
        if (placing && selectedEntity != -1 && EntityManager.entities != null && EntityManager.entities[selectedEntity] != null) {
            if (movingPlaced) {
                moveTo(selectedEntity, takenX, takenY);
            } else {
                trash(selectedEntity);
            }
        }
        placing = false;
        movingPlaced = false;
    }

    private static void moveTo(int id, int x, int y) {
        int partner = EntityManager.getPartner(id);
        if (partner != -1) {
            // The partner is shifted first, because the shift is measured from id's old position.
            EntityManager.setPosition(partner, EntityManager.getX(partner) + x - EntityManager.getX(id),
                    EntityManager.getY(partner) + y - EntityManager.getY(id));
        }
        EntityManager.setPosition(id, x, y);
        if (Linkage.isLinked(id)) {
            Linkage.placeBetween(BattleWorld.unitStates[id][35], 20, 21, 13);
        }
        EntityManager.updatePositions();
        canPlace = checkPlacement();
    }

    // Removes one of the player's objects and gives it back to the stock.
    private static void trash(int id) {
        // The grid row is looked up before the object is removed.
        int row = gridRow(EntityManager.getType(id));
        EntityManager.remove(id);
        // The workshop's counts stay 0, so nothing is given back there.
        if (row != -1 && !workshop) {
            GameUi.objectCounts[row][1]++;
        }
        selectedEntity = nextEntity(-1);
        playSound(5);
    }

    // Turns an object round: facing 0 and 1, with the sprite mirrored where its animation allows.
    static void turn(int id, int facing) {
        EntityManager.setState(id, facing);
        AnimationControl.setFlipped(EntityManager.entities[id][9], facing);
        AnimationControl.refreshFrame(EntityManager.entities[id][9]);
    }

    private static void pickStarEnd() {
        if (selectedEntity == -1 || !starCandidate(selectedEntity)) {
            // Talk 6 is for a belt, talk 7 for a rope.
            GameUi.setTalkCase(starOnePending ? 6 : 7);
            return;
        }
        playSound(7);
        if (targetEntity == -1) {
            targetEntity = selectedEntity;
            hint(starOnePending ? 109 : 111);
        } else if (starTwoPending && EntityManager.getType(selectedEntity) == 19) {
            middleEntity = selectedEntity;
            hint(112);
        } else {
            if (starOnePending) {
                Linkage.addLink(targetEntity, selectedEntity);
                hint(110);
            } else if (middleEntity != -1) {
                Linkage.pairThroughMiddle(targetEntity, selectedEntity, middleEntity);
            } else {
                Linkage.pairUnitsChain(targetEntity, selectedEntity);
            }
            playSound(1);
            starOnePending = false;
            starTwoPending = false;
            targetEntity = -1;
            middleEntity = -1;
            return;
        }
        // After a first end or a pulley, the selection jumps to the next object that can take the
        // following end.
        int found = findStar();
        if (found != -1) {
            selectedEntity = found;
        }
        canPlace = selectedEntity != -1 && starCandidate(selectedEntity);
    }

    /**
     * Keys in play. Select or 5 takes and puts down objects and picks link ends; the direction
     * keys choose an object or move the carried one; * turns it, # switches it, 0 gives it back
     * to the stock, 7 marks or unmarks a goal in the workshop; the left soft key runs the
     * machine, the right one cancels or opens the in-game menu.
     */
    public static void handleKey(int key) {
        // 53 is the key code of '5'; 42, 35, 48 and 55 below are '*', '#', '0' and '7'.
        boolean select = GameUi.keySelectPressed || key == 53;
        // A showing talk bubble takes every key; only select, confirm and back move it on.
        if (GameUi.talkCase != -1 && GameUi.showTalkBubble) {
            if (select || GameUi.keyConfirmPressed || GameUi.keyBackPressed) {
                GameUi.talkStep++;
                GameUi.talkWrapped = null;
                GameUi.talkCharIndex = 0;
            }
            return;
        }
        // While the machine runs, only the left soft key works.
        if (Session.active) {
            if (GameUi.keyConfirmPressed) {
                stepSpeed();
            }
            return;
        }
        if (GameUi.keyBackPressed) {
            if (placing || starOnePending || starTwoPending) {
                cancelAction();
            } else {
                GameUi.setState(10);
                GameUi.selectedIndex = 1;
            }
            return;
        }
        if (starOnePending || starTwoPending) {
            if (select || GameUi.keyConfirmPressed) {
                pickStarEnd();
            } else if (GameUi.keyLeftPressed || GameUi.keyRightPressed || GameUi.keyUpPressed || GameUi.keyDownPressed) {
                int found = findStar();
                if (found != -1) {
                    selectedEntity = found;
                }
                canPlace = checkStarPlacement() && selectedEntity != -1 && starCandidate(selectedEntity);
                refreshSelection();
            }
            return;
        }
        if (placing) {
            if (select || GameUi.keyConfirmPressed) {
                canPlace = checkPlacement();
                if (canPlace) {
                    placing = false;
                    movingPlaced = false;
                    playSound(1);
                    tutorial(3, 102);
                } else {
                    GameUi.setTalkCase(2);
                }
            } else if (GameUi.keyLeftPressed || GameUi.keyRightPressed || GameUi.keyUpPressed || GameUi.keyDownPressed) {
                carry();
            } else if (key == 42) {
                turn(selectedEntity, BattleWorld.unitStates[selectedEntity][12] ^ 1);
                canPlace = checkPlacement();
                tutorial(5, 105);
            } else if (key == 35) {
                EntityManager.setDirection(selectedEntity, EntityManager.getMode(selectedEntity) ^ 1);
            }
            return;
        }
        if (GameUi.keyConfirmPressed) {
            stepSpeed();
        } else if (GameUi.keyLeftPressed || GameUi.keyUpPressed) {
            int id = previousEntity(selectedEntity);
            selectedEntity = id == -1 ? previousEntity(-1) : id;
            refreshSelection();
        } else if (GameUi.keyRightPressed || GameUi.keyDownPressed) {
            int id = nextEntity(selectedEntity);
            selectedEntity = id == -1 ? nextEntity(-1) : id;
            refreshSelection();
        } else if (selectedEntity != -1 && EntityManager.entities[selectedEntity] != null) {
            if (select) {
                // Only the player's listed objects can be picked up; the old place is kept so
                // cancelling can put them back.
                if (playerOwns(selectedEntity) && listed(selectedEntity)) {
                    placing = true;
                    movingPlaced = true;
                    takenX = EntityManager.getX(selectedEntity);
                    takenY = EntityManager.getY(selectedEntity);
                    canPlace = checkPlacement();
                    playSound(3);
                } else {
                    GameUi.setTalkCase(3);
                }
            } else if (key == 48 && playerOwns(selectedEntity)) {
                trash(selectedEntity);
            } else if (key == 55 && workshop && listed(selectedEntity)) {
                // Toggles the priority between -1 and 0.
                EntityManager.setPriority(selectedEntity, EntityManager.getPriority(selectedEntity) == -1 ? 0 : -1);
                refreshSelection();
            } else if (key == 42 && playerOwns(selectedEntity)) {
                turn(selectedEntity, BattleWorld.unitStates[selectedEntity][12] ^ 1);
            } else if (key == 35 && playerOwns(selectedEntity)) {
                EntityManager.setDirection(selectedEntity, EntityManager.getMode(selectedEntity) ^ 1);
            }
        }
    }

    /**
     * Draws the pointer over the selected object (its frame tells carrying, refused, link end)
     * and, for a moment after choosing, the object's name.
     */
    static void paint(Graphics g) {
        int id = selectedEntity;
        if (id == -1 || EntityManager.entities == null || EntityManager.entities[id] == null || Session.active) {
            return;
        }
        int frame = 0;
        if (placing || starOnePending || starTwoPending) {
            frame = canPlace ? 1 : 2;
        }
        // The pointer image holds 5 frames side by side: 0 idle, 1 may place, 2 refused, 3 first
        // link end, 4 pulley.
        int w = GameUi.pointerImage.getWidth() / 5;
        int h = GameUi.pointerImage.getHeight();
        int x = EntityManager.getCenterX(id) - w / 2;
        int y = EntityManager.getCenterY(id) - h / 2;
        if (EntityManager.getType(id) == 17 || EntityManager.getType(id) == 18) {
            // Link markers keep their positions scaled by 100.
            x = BattleWorld.positions[0][id] / 100 - w / 2;
            y = BattleWorld.positions[1][id] / 100 - h / 2;
        }
        drawPointer(g, x, y, frame);
        if (targetEntity != -1) {
            drawPointer(g, EntityManager.getCenterX(targetEntity) - w / 2, EntityManager.getCenterY(targetEntity) - h / 2, 3);
        }
        if (middleEntity != -1) {
            drawPointer(g, EntityManager.getCenterX(middleEntity) - w / 2, EntityManager.getCenterY(middleEntity) - h / 2, 4);
        }
        if (labelTimer > 0 && GameUi.talkCase == -1) {
            String name = GameUi.objectNames[EntityManager.getType(id)];
            if (EntityManager.getPriority(id) != -1 && EntityManager.getGoalGroup(id) != 0) {
                name = "* " + name;
            }
            // The label goes under the pointer, or 24 pixels above it when under would pass y 150.
            GameUi.drawLabelBox(g, name, y + h + 2 > 150 ? y - 24 : y + h + 2);
        }
    }

    private static void drawPointer(Graphics g, int x, int y, int frame) {
        int w = GameUi.pointerImage.getWidth() / 5;
        g.setClip(x, y, w, GameUi.pointerImage.getHeight());
        // The image is shifted left by frame * w and clipped to one frame; the clip is then reset
        // to the 176 by 204 screen.
        g.drawImage(GameUi.pointerImage, x - frame * w, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 204);
    }
}
