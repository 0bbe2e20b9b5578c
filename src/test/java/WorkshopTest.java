/*
 * Tests the workshop by driving the game through the emulator with key presses, reading and
 * writing game fields by name. buildOver forces the UI into a fresh workshop build, and
 * buildAndFinish carries on to the name entry, so every test starts from one of these. Fields that
 * must change or be read together are handled inside the emulator lock. The emulator is started
 * once for the whole class, so saved positions are worked out from the current count rather than
 * fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workshop's puzzles: saved under a name, kept in the record store, opened and deleted.
 */
public class WorkshopTest {
    /**
     * Key codes for Emulator.press; they are negative, so they cannot clash with the character
     * keys pressed elsewhere, such as '7' or '*'.
     */
    static final int SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    /**
     * Unboxes GameUi.savedCount, which must hold an Integer or the cast throws.
     */
    static int savedCount() throws Exception {
        return ((Integer) Emulator.get("GameUi", "savedCount")).intValue();
    }

    /**
     * Builds a puzzle in the workshop of a ball above an object of the type, marked as goal.
     */
    static void buildOver(int type) throws Exception {
        // All three fields are set under one lock, so the game never sees state 54 with a stale
        // progress or slot flag.
        synchronized (Emulator.lock()) {
            Emulator.set("GameUi", "levelProgress", new Integer(31));
            Emulator.set("GameUi", "loadFromSlot", Boolean.FALSE);
            Emulator.set("GameUi", "state", new Integer(54));
        }
        Emulator.press(LEFT_SOFT);
        PlayTest.take(0);
        Emulator.press(SELECT);
        PlayTest.take(type);
        // After the twelve DOWN presses and SELECT, the '7' press must leave Game.hasGoals true,
        // or the build fails at the assertion.
        for (int i = 0; i < 12; i++) {
            Emulator.press(MenusTest.DOWN);
        }
        Emulator.press(SELECT);
        Emulator.press('7');
        assertEquals(Boolean.TRUE, Emulator.call("Game", "hasGoals", new Object[0]));
    }

    /**
     * Builds a puzzle of a ball and a brick marked as goal in the workshop, then asks to finish
     * it from the in-game menu, which leads to the name entry.
     */
    static void buildAndFinish() throws Exception {
        buildOver(2);
        Emulator.press(RIGHT_SOFT);
        // Selects the last menu item by its index; with five items that is index 4.
        Emulator.set("GameUi", "selectedIndex", new Integer(((String[]) Emulator.get("GameUi", "inGameMenuItems")).length - 1));
        Emulator.press(LEFT_SOFT);
        // The first LEFT_SOFT must reach state 18, and the second must reach 19, the name entry.
        assertEquals(18, Emulator.state());
        Emulator.press(LEFT_SOFT);
        assertEquals(19, Emulator.state());
    }

    /**
     * Presses each character in order, so an empty string presses nothing.
     */
    static void typeName(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
    }

    @Test
    public void aSavedPuzzleComesBackAsItWasSaved() throws Exception {
        buildAndFinish();
        typeName("2228");
        // The name is read back from talkName rather than assumed, because the game turns the keys
        // into letters.
        String name = (String) Emulator.get("GameUi", "talkName");
        String built;
        synchronized (Emulator.lock()) {
            // Captures the layout before saving, so it can be compared after the puzzle is opened
            // again.
            built = (String) Emulator.call("Game", "writeLayout", new Object[] {Boolean.FALSE});
        }
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor("GameUi", "state", new Integer(17));
        // The new puzzle is expected last in the list, so with three saved it is at index 2.
        int index = savedCount() - 1;
        assertEquals(name, ((String[]) Emulator.get("GameUi", "savedNames"))[index]);
        synchronized (Emulator.lock()) {
            // The names are reloaded and the list entry is chosen under the lock, so '*' opens
            // exactly that entry.
            Emulator.call("Game", "loadSavedNames", new Object[0]);
            Emulator.set("GameUi", "state", new Integer(52));
            Emulator.set("GameUi", "selectedIndex", new Integer(index));
        }
        Emulator.press('*');
        Emulator.waitFor("GameUi", "state", new Integer(50));
        assertEquals(Boolean.TRUE, Emulator.get("Game", "workshop"));
        synchronized (Emulator.lock()) {
            assertEquals(built, Emulator.call("Game", "writeLayout", new Object[] {Boolean.FALSE}));
        }
    }

    @Test
    public void anEmptyOrUsedNameIsRefused() throws Exception {
        buildAndFinish();
        // The first save takes the name "3", so the next attempt can reuse it.
        typeName("3");
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor("GameUi", "state", new Integer(17));
        buildAndFinish();
        // With nothing typed, LEFT_SOFT must leave the game on the name entry.
        Emulator.press(LEFT_SOFT);
        assertEquals("no name", 19, Emulator.state());
        typeName("3");
        Emulator.press(LEFT_SOFT);
        assertEquals("the name is taken", 19, Emulator.state());
    }

    @Test
    public void deletingAPuzzleTakesItOffTheList() throws Exception {
        buildAndFinish();
        typeName("4");
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor("GameUi", "state", new Integer(17));
        int count = savedCount();
        assertTrue(count > 0);
        Emulator.set("GameUi", "state", new Integer(52));
        Emulator.set("GameUi", "selectedIndex", new Integer(count - 1));
        // '#' acts on the entry selected in state 52; once pendingAction returns to 0, the count
        // must have dropped by one.
        Emulator.press('#');
        Emulator.waitFor("GameCanvas", "pendingAction", new Integer(0));
        assertEquals(count - 1, savedCount());
    }

    @Test
    public void aWorkshopWinAfterQuittingAStoryLevelStaysInTheWorkshop() throws Exception {
        // Opens story level 0 with no talk, then leaves it through the last menu item.
        Emulator.startLevel(0);
        synchronized (Emulator.lock()) {
            Emulator.call("GameUi", "setTalkCase", new Object[] {new Integer(-1)});
        }
        Emulator.press(RIGHT_SOFT);
        Emulator.set("GameUi", "selectedIndex", new Integer(((String[]) Emulator.get("GameUi", "inGameMenuItems")).length - 1));
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor("GameUi", "state", new Integer(17));
        buildOver(38);
        // The run must end in state 56 within the 3000 limit, without starting a story talk.
        assertEquals(56, Emulator.runMachine(3000));
        assertEquals("no story talk", new Integer(-1), Emulator.get("GameUi", "talkCase"));
        Emulator.press(LEFT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get("Game", "workshop"));
        // Still in the workshop after the win, with only the ball and the goal object, and
        // RIGHT_SOFT returns to state 50.
        assertEquals(2, PlayTest.entityCount());
        Emulator.press(RIGHT_SOFT);
        assertEquals(50, Emulator.state());
    }
}
