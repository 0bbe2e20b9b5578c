/*
 * Walks the menus through simulated key presses on the live canvas, then reads the game's UI
 * fields back by reflection. Screens are set directly between checks so that each test starts from
 * a known state. Main menu items carry, as their leading number, the state they open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus as a player goes through them with the device's keys.
 */
public class MenusTest {
    /**
     * Key codes as the canvas receives them; in these menus the left soft key goes on and the
     * right one goes back.
     */
    static final int UP = -1, DOWN = -6, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    static String[] strings(String field) throws Exception {
        return (String[]) Emulator.get("GameUi", field);
    }

    /**
     * Jumps straight to the main menu, state 0, with the cursor on its first item and a name
     * already set.
     */
    static void toMainMenu() throws Exception {
        Emulator.set("GameUi", "mechName", "Ann");
        Emulator.set("GameUi", "state", new Integer(0));
        Emulator.set("GameUi", "selectedIndex", new Integer(0));
    }

    @Test
    public void firstStartAsksLanguageSoundAndAName() throws Exception {
        // A first start is recreated: state 35 with the cursor on item 1, name entry pending and
        // option toggle 1 off.
        Emulator.set("GameUi", "state", new Integer(35));
        Emulator.set("GameUi", "selectedIndex", new Integer(1));
        Emulator.set("GameUi", "nameEntryFirst", Boolean.TRUE);
        Emulator.set("GameUi", "mechName", "?");
        ((boolean[]) Emulator.get("GameUi", "optionToggles"))[1] = false;
        Emulator.press(LEFT_SOFT);
        assertEquals(55, Emulator.state());
        Emulator.press(RIGHT_SOFT);
        assertEquals(7, Emulator.state());
        Emulator.press(LEFT_SOFT);
        assertEquals("an empty name cannot go on", 7, Emulator.state());
        // Letters come multi-tap from the keypad: two presses of 2 give B and one of 6 gives m.
        Emulator.press('2');
        Emulator.press('2');
        Emulator.press('6');
        assertEquals("Bm", Emulator.get("GameUi", "mechName"));
        Emulator.press(LEFT_SOFT);
        assertEquals(0, Emulator.state());
        // Accepting the name reaches the main menu and clears nameEntryFirst, so the first-start
        // screens are not asked again.
        assertEquals(Boolean.FALSE, Emulator.get("GameUi", "nameEntryFirst"));
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        toMainMenu();
        // Row 0 of talkTable holds the main menu's items; an item whose text starts with 4 must
        // open state 4.
        String[] items = ((String[][]) Emulator.get("GameUi", "talkTable"))[0];
        for (int i = 0; i < items.length; i++) {
            // Each item starts from a fresh main menu, so item i is reached by exactly i DOWN
            // presses.
            toMainMenu();
            for (int k = 0; k < i; k++) {
                Emulator.press(DOWN);
            }
            Emulator.press(SELECT);
            int target = ((Integer) Emulator.call("GameUi", "parseLeadingInt", new Object[] {items[i]})).intValue();
            assertEquals(items[i], target, Emulator.state());
            Emulator.press(RIGHT_SOFT);
            assertEquals(items[i], 0, Emulator.state());
        }
    }

    @Test
    public void optionsToggleAndLanguageSwitchesEveryText() throws Exception {
        toMainMenu();
        Emulator.press(DOWN);
        Emulator.press(SELECT);
        assertEquals(2, Emulator.state());
        // The game's own toggles array, so after RIGHT it already holds the flipped value.
        boolean[] toggles = (boolean[]) Emulator.get("GameUi", "optionToggles");
        boolean hints = toggles[2];
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertEquals(!hints, toggles[2]);
        String title = ((String[][]) Emulator.get("GameUi", "talkTable"))[2][0];
        String about = strings("infoLabels")[0];
        int language = ((Integer) Emulator.get("GameUi", "languageIndex")).intValue();
        // Row 4 is the language; RIGHT steps languageIndex through two values, 0 to 1 or 1 to 0.
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertEquals((language + 1) % 2, ((Integer) Emulator.get("GameUi", "languageIndex")).intValue());
        // Both a title and an info label must change, so the texts were reloaded, not only the
        // index.
        assertFalse(title.equals(((String[][]) Emulator.get("GameUi", "talkTable"))[2][0]));
        assertFalse(about.equals(strings("infoLabels")[0]));
        // A second RIGHT returns to the first language so later tests read the same texts.
        Emulator.press(RIGHT);
        Emulator.press(RIGHT_SOFT);
        assertEquals(0, Emulator.state());
    }

    @Test
    public void mechanipediaPageShowsTheObjectsIcon() throws Exception {
        Emulator.set("GameUi", "state", new Integer(1));
        Emulator.set("GameUi", "selectedIndex", new Integer(1));
        Emulator.press(DOWN);
        Emulator.press(SELECT);
        assertEquals(4, Emulator.state());
        javax.microedition.lcdui.Image icon = (javax.microedition.lcdui.Image) Emulator.get("GameUi", "mechImage");
        assertTrue(icon.getWidth() > 1);
        Emulator.press(RIGHT_SOFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void progressAndOptionsComeBackFromTheRecordStore() throws Exception {
        // Values are saved, overwritten and loaded back under the lock so the game loop cannot act
        // in between; the record store lives in memory.
        Object language = Emulator.get("GameUi", "languageIndex");
        synchronized (Emulator.lock()) {
            Emulator.set("GameUi", "mechName", "Zed");
            Emulator.set("GameUi", "languageIndex", new Integer(1));
            Emulator.set("GameUi", "levelProgress", new Integer(7));
            Emulator.set("GameUi", "isNewGame", Boolean.FALSE);
            Emulator.call("Game", "saveProgress", new Object[0]);
            Emulator.set("GameUi", "mechName", "?");
            Emulator.set("GameUi", "languageIndex", new Integer(0));
            Emulator.set("GameUi", "levelProgress", new Integer(1));
            Emulator.set("GameUi", "isNewGame", Boolean.TRUE);
            Emulator.call("Game", "loadProgress", new Object[0]);
        }
        assertEquals("Zed", Emulator.get("GameUi", "mechName"));
        assertEquals(new Integer(1), Emulator.get("GameUi", "languageIndex"));
        assertEquals(new Integer(7), Emulator.get("GameUi", "levelProgress"));
        assertEquals(Boolean.FALSE, Emulator.get("GameUi", "isNewGame"));
        Emulator.set("GameUi", "languageIndex", language);
    }

    @Test
    public void aWordWiderThanTheLineStandsOnceOnALineOfItsOwn() throws Exception {
        // A word too wide for the given limits stays whole on one line; with a short word before
        // it, it moves to a second line of its own.
        String[] lines = (String[]) Emulator.call("TextRenderer", "wrapText", new Object[] {"Mechanipedia", new Integer(0), new Integer(10)});
        assertEquals(1, lines.length);
        assertEquals("Mechanipedia", lines[0]);
        lines = (String[]) Emulator.call("TextRenderer", "wrapText", new Object[] {"a Mechanipedia", new Integer(0), new Integer(10)});
        assertEquals(2, lines.length);
        assertEquals("Mechanipedia", lines[1]);
    }

    @Test
    public void aMissingArchiveIsShownAsAnErrorInsteadOfThrowing() throws Exception {
        synchronized (Emulator.lock()) {
            // A missing archive must not throw: the exception text lands in DebugLog.title,
            // cleared afterwards for later tests.
            Emulator.call("DataArchive", "loadDataFile", new Object[] {"/missing.dat", new Integer(0)});
            Emulator.call("DataArchive", "closeDataFile", new Object[0]);
            assertTrue(((String) Emulator.get("DebugLog", "title")).startsWith("java.lang.NullPointerException"));
            Emulator.set("DebugLog", "title", null);
        }
    }
}
