/*
 * Plays as the player would, with key presses on the live canvas while the game loop runs, and
 * checks the game's fields by reflection. Before each test the workshop is entered with no
 * objects, and take() is the shared path for picking a type from the object grid. Fields the game
 * loop also reads are mostly set under GameCanvas.lock. Several tests rebuild a level from layout
 * text and run the machine frame by frame through Emulator.runMachine, expecting state 56 once
 * every goal is met.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play as the player drives it with the keys: loading a level, placing objects, linking them.
 */
public class PlayTest {
    /**
     * Key codes as the canvas receives them; in play LEFT_SOFT starts and stops a run, while
     * RIGHT_SOFT opens the in-game menu or backs out.
     */
    static final int LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    static int entityCount() throws Exception {
        return ((Integer) Emulator.get("EntityManager", "entityCount")).intValue();
    }

    /**
     * After a placement this is the object just put down, which is how the tests learn the ids of
     * new objects.
     */
    static int selected() throws Exception {
        return ((Integer) Emulator.get("Game", "selectedEntity")).intValue();
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) Emulator.get("Game", field)).booleanValue();
    }

    /**
     * Opens the in-game menu, then the object grid on the row of the type, and takes it.
     */
    static void take(int type) throws Exception {
        Emulator.press(RIGHT_SOFT);
        assertEquals(10, Emulator.state());
        String[] items = (String[]) Emulator.get("GameUi", "inGameMenuItems");
        for (int i = 0; i < items.length; i++) {
            // The grid entry is found by its leading number, state 12, so the lookup does not
            // depend on where it sits in the item list.
            if (((Integer) Emulator.call("GameUi", "parseLeadingInt", new Object[] {items[i]})).intValue() == 12) {
                Emulator.set("GameUi", "selectedIndex", new Integer(i));
            }
        }
        Emulator.press(LEFT_SOFT);
        assertEquals(12, Emulator.state());
        // selectedGoal is the grid cursor; gridRow turns the type into its row, the same mapping
        // LevelsTest uses for the stock.
        Emulator.set("GameUi", "selectedGoal", Emulator.call("Game", "gridRow", new Object[] {new Integer(type)}));
        // SELECT takes the object and returns to play, state 50, with it held for placing.
        Emulator.press(SELECT);
        assertEquals(50, Emulator.state());
    }

    @Before
    public void enterWorkshop() throws Exception {
        synchronized (Emulator.lock()) {
            // With progress 31 and state 54, LEFT_SOFT must open an empty playfield in state 50,
            // so each test starts from no objects.
            Emulator.set("GameUi", "levelProgress", new Integer(31));
            Emulator.set("GameUi", "state", new Integer(54));
        }
        Emulator.press(LEFT_SOFT);
        assertEquals(50, Emulator.state());
        assertEquals(0, entityCount());
    }

    @Test
    public void aStoryLevelLoadsWithItsStockAndGoalTalk() throws Exception {
        Emulator.startLevel(0);
        // Unlike the empty workshop, a story level brings its own objects, opens with goal talk
        // case 0 and has a positive total in column 1 of its stock rows.
        assertTrue(entityCount() > 0);
        assertEquals(new Integer(0), Emulator.get("GameUi", "talkCase"));
        short[][] stock = (short[][]) Emulator.get("GameUi", "objectCounts");
        int count = 0;
        for (int i = 0; i < stock.length; i++) {
            count += stock[i][1];
        }
        assertTrue(count > 0);
        assertFalse(flag("workshop"));
    }

    @Test
    public void aPlacementIsRefusedWhereItOverlapsAndCancelGivesItBack() throws Exception {
        take(0);
        assertTrue(flag("placing"));
        Emulator.press(SELECT);
        assertFalse("put down", flag("placing"));
        take(0);
        // The held object already counts as an entity, so the second take makes two before
        // anything is put down; it is held over the first, where it is refused.
        assertEquals(2, entityCount());
        Emulator.press(SELECT);
        assertTrue("refused on top of the first", flag("placing"));
        assertFalse(flag("canPlace"));
        assertEquals("told why", new Integer(2), Emulator.get("GameUi", "talkCase"));
        // Two right soft presses end the refused placement and remove the held object, leaving
        // only the first.
        Emulator.press(RIGHT_SOFT);
        Emulator.press(RIGHT_SOFT);
        assertFalse(flag("placing"));
        assertEquals(1, entityCount());
    }

    @Test
    public void aRopeLinksTwoObjectsAndCuttingItUndoesTheLink() throws Exception {
        take(0);
        // Eight steps left for the first object and eight right for the second keep them apart,
        // since an overlapping placement would be refused.
        for (int i = 0; i < 8; i++) {
            Emulator.press(LEFT);
        }
        Emulator.press(SELECT);
        int first = selected();
        take(0);
        for (int i = 0; i < 8; i++) {
            Emulator.press(RIGHT);
        }
        Emulator.press(SELECT);
        int second = selected();
        // Type 18 is the rope; taking it sets starTwoPending until both ends are chosen, here by
        // setting selectedEntity directly and pressing SELECT for each.
        take(18);
        assertTrue(flag("starTwoPending"));
        Emulator.set("Game", "selectedEntity", new Integer(first));
        Emulator.press(SELECT);
        Emulator.set("Game", "selectedEntity", new Integer(second));
        Emulator.press(SELECT);
        assertFalse(flag("starTwoPending"));
        Object[] pair = new Object[] {new Integer(first), new Integer(second)};
        assertEquals(Boolean.TRUE, Emulator.call("Linkage", "isPairedWith", pair));
        // Slot 34 of the first object's state row holds an entity id; selecting that entity and
        // pressing the 0 key must undo the pairing.
        short[] states = ((short[][]) Emulator.get("BattleWorld", "unitStates"))[first];
        Emulator.set("Game", "selectedEntity", new Integer(states[34]));
        Emulator.press('0');
        assertEquals(Boolean.FALSE, Emulator.call("Linkage", "isPairedWith", pair));
    }

    static int y(int id) throws Exception {
        // The y row of positions divided by 100 into whole units, so a stored 15050 reads as 150.
        return ((int[][]) Emulator.get("BattleWorld", "positions"))[1][id] / 100;
    }

    @Test
    public void runningMovesObjectsAndStoppingPutsThemBack() throws Exception {
        take(0);
        Emulator.press(SELECT);
        int ball = selected();
        int before = y(ball);
        // The first LEFT_SOFT opens the Session; the ball then moves under the real game loop for
        // 600 ms, and its y must grow.
        Emulator.press(LEFT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get("Session", "active"));
        Thread.sleep(600);
        assertTrue("the ball falls", y(ball) > before);
        // Two presses stop the run; Session.close resets the level, so the ball is back at the y
        // where it was placed.
        Emulator.press(LEFT_SOFT);
        Emulator.press(LEFT_SOFT);
        assertEquals(Boolean.FALSE, Emulator.get("Session", "active"));
        assertEquals(before, y(ball));
    }

    @Test
    public void pausingTheHostInPlayStopsTheRunAndOpensTheMenu() throws Exception {
        take(0);
        Emulator.press(SELECT);
        Emulator.press(LEFT_SOFT);
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // pauseApp is called as the host would call it: the run must stop and the in-game menu,
        // state 10, open; after startApp the back key returns to play.
        midlet.getClass().getMethod("pauseApp", new Class[0]).invoke(midlet, new Object[0]);
        assertEquals(10, Emulator.state());
        assertEquals(Boolean.FALSE, Emulator.get("Session", "active"));
        midlet.getClass().getMethod("startApp", new Class[0]).invoke(midlet, new Object[0]);
        Emulator.press(RIGHT_SOFT);
        assertEquals(50, Emulator.state());
    }

    @Test
    public void winningAStoryLevelOpensTheNextAndKeepsTheProgress() throws Exception {
        Emulator.startLevel(0);
        String solution = LevelsTest.read("/solutions/0.txt");
        synchronized (Emulator.lock()) {
            Emulator.set("GameUi", "mechName", "Ann");
            String layout = (String) Emulator.call("Game", "writeLayout", new Object[] {Boolean.FALSE});
            Emulator.call("Game", "clearLevel", new Object[0]);
            Emulator.call("Game", "buildLayout", new Object[] {layout + solution, Boolean.FALSE});
        }
        assertEquals(56, Emulator.runMachine(3000));
        // After the win, LEFT_SOFT moves on to level 1 and play, and levelProgress becomes 2.
        Emulator.press(LEFT_SOFT);
        Emulator.waitFor("Game", "level", new Integer(1));
        Emulator.waitFor("GameUi", "state", new Integer(50));
        assertEquals(new Integer(2), Emulator.get("GameUi", "levelProgress"));
        synchronized (Emulator.lock()) {
            // Setting level back to 0 and loading must restore level 1, so the advance was written
            // to the record store and not only held in memory.
            Emulator.set("Game", "level", new Integer(0));
            Emulator.call("Game", "loadProgress", new Object[0]);
        }
        assertEquals(new Integer(1), Emulator.get("Game", "level"));
    }

    @Test
    public void aTierListReplaysALevelAndItsWinLeadsBackToTheList() throws Exception {
        synchronized (Emulator.lock()) {
            // Story mode is set first so that the later check, which asserts the tier list turned
            // it off, has meaning; cursor 0 picks the level that solution 0 solves.
            Emulator.set("Game", "storyMode", Boolean.TRUE);
            Emulator.set("GameUi", "levelProgress", new Integer(3));
            Emulator.set("GameUi", "state", new Integer(57));
            Emulator.set("GameUi", "selectedIndex", new Integer(0));
        }
        Emulator.press(SELECT);
        Emulator.waitFor("GameUi", "state", new Integer(50));
        assertFalse(flag("storyMode"));
        String solution = LevelsTest.read("/solutions/0.txt");
        synchronized (Emulator.lock()) {
            String layout = (String) Emulator.call("Game", "writeLayout", new Object[] {Boolean.FALSE});
            Emulator.call("Game", "clearLevel", new Object[0]);
            Emulator.call("Game", "buildLayout", new Object[] {layout + solution, Boolean.FALSE});
        }
        assertEquals(56, Emulator.runMachine(3000));
        // Winning a replay returns to the tier list, state 57, and leaves levelProgress at 3
        // instead of advancing it.
        Emulator.press(LEFT_SOFT);
        assertEquals(57, Emulator.state());
        assertEquals(new Integer(3), Emulator.get("GameUi", "levelProgress"));
    }

    @Test
    public void aBoosterThatFiresKeepsBeingDrawn() throws Exception {
        synchronized (Emulator.lock()) {
            // Objects of types 40, 5 and 0 are built, run for 100 frames and painted into an
            // off-screen 176 by 204 image; the test passes as long as painting throws nothing.
            Emulator.call("Game", "buildLayout", new Object[] {"obj 40 60 170 0 0 -1 0\nobj 5 70 160 0 0 -1 0\nobj 0 75 100 0 0 -1 0\n", Boolean.FALSE});
        }
        Emulator.runMachine(100);
        synchronized (Emulator.lock()) {
            javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 204).getGraphics();
            Emulator.call("AnimationControl", "paint", new Object[] {g});
        }
    }

    @Test
    public void aBallDroppedOntoAMotorALampOrASpinnerSwitchesIt() throws Exception {
        // Each pair is a part type and the y it is built at; the type 0 object built at y 100
        // drops onto it, and the machine must win within 100 frames. RIGHT_SOFT is pressed before
        // the next part is built.
        int[][] parts = {{14, 150}, {20, 154}, {39, 150}};
        for (int i = 0; i < parts.length; i++) {
            synchronized (Emulator.lock()) {
                Emulator.call("Game", "clearLevel", new Object[0]);
                Emulator.call("Game", "buildLayout", new Object[] {"obj 40 60 170 0 0 -1 0\nobj " + parts[i][0] + " 70 " + parts[i][1] + " 0 0 0 0\nobj 0 72 100 0 0 -1 0\n", Boolean.FALSE});
            }
            assertEquals("type " + parts[i][0] + " switched", 56, Emulator.runMachine(100));
            Emulator.press(RIGHT_SOFT);
        }
    }

    @Test
    public void animationsLoadedFromAListOutOfOrderKeepTheirOwnFrames() throws Exception {
        synchronized (Emulator.lock()) {
            String file = (String) Emulator.get("GameAssets", "spriteArchive");
            // Reference images of animations 5 and 2 are loaded before the tables are replaced, to
            // compare sizes against.
            javax.microedition.lcdui.Image five = (javax.microedition.lcdui.Image) Emulator.call("AnimationControl", "loadImage", new Object[] {new Integer(5), new Integer(0)});
            javax.microedition.lcdui.Image two = (javax.microedition.lcdui.Image) Emulator.call("AnimationControl", "loadImage", new Object[] {new Integer(2), new Integer(0)});
            try {
                // Loaded as Game.prepare does, but with animation 5 at position 0 and 2 at position 1.
                int[] list = {5, 2};
                byte[][] data = new byte[list.length][];
                Emulator.set("AnimationControl", "animationSettings", new byte[55][]);
                // The list puts 5 before 2, so list position and animation number differ; loading
                // and decoding go by position i, yet frameImages must be filled under the
                // animation number.
                Emulator.call("AnimationControl", "initTables", new Object[] {list});
                Emulator.call("DataArchive", "loadDataFile", new Object[] {file, new Integer(0)});
                for (int i = 0; i < list.length; i++) {
                    Emulator.call("AnimationControl", "loadAnimation", new Object[] {list, data, new Integer(i)});
                    Emulator.call("AnimationControl", "decodeAnimation", new Object[] {list, data, new Integer(i)});
                }
                javax.microedition.lcdui.Image[][] frames = (javax.microedition.lcdui.Image[][]) Emulator.get("AnimationControl", "frameImages");
                assertEquals(five.getWidth(), frames[5][0].getWidth());
                assertEquals(five.getHeight(), frames[5][0].getHeight());
                assertEquals(two.getWidth(), frames[2][0].getWidth());
                assertEquals(two.getHeight(), frames[2][0].getHeight());
            } finally {
                // Rebuild the game's own tables.
                Emulator.set("AnimationControl", "animationSettings", new byte[55][]);
                Emulator.call("Game", "prepare", new Object[0]);
            }
        }
    }

    @Test
    public void anObjectWhosePartnerFindsNoFreeSlotIsNotSpawnedHalfBuilt() throws Exception {
        int[] types = {3, 24, 11};
        for (int i = 0; i < types.length; i++) {
            synchronized (Emulator.lock()) {
                Emulator.call("Game", "clearLevel", new Object[0]);
                // The level is filled with type 0 objects until 53 entities exist, the second
                // spawn argument growing by 3 for each.
                while (entityCount() < 53) {
                    Emulator.call("EntityManager", "spawn", new Object[] {new Integer(0), new Integer(entityCount() * 3), new Integer(20), Boolean.TRUE});
                }
                // Types 3, 24 and 11 must each fail with -1 and leave 53 entities, while type 23
                // still gets id 53 and a second one fails. One slot is left, and a type that needs
                // a partner slot takes none.
                assertEquals("type " + types[i], new Short((short) -1), Emulator.call("EntityManager", "spawn", new Object[] {new Integer(types[i]), new Integer(80), new Integer(100), Boolean.TRUE}));
                assertEquals(53, entityCount());
                assertEquals(new Short((short) 53), Emulator.call("EntityManager", "spawn", new Object[] {new Integer(23), new Integer(80), new Integer(100), Boolean.TRUE}));
                assertEquals(new Short((short) -1), Emulator.call("EntityManager", "spawn", new Object[] {new Integer(23), new Integer(80), new Integer(100), Boolean.TRUE}));
            }
        }
    }

    @Test
    public void aBladeCutsOnlyTheBeltThatCrossesItsEdge() throws Exception {
        // The belt runs from the upper motor's node (20, 40) down to the lower one's (30, 90) and
        // crosses the cutting height 57 at x 23: the edge of a blade turned left at 14 reaches
        // it, the edge of one at 24 does not.
        int[][] cases = {{24, 0}, {14, 1}};
        for (int i = 0; i < cases.length; i++) {
            short[] blade;
            synchronized (Emulator.lock()) {
                Emulator.call("Game", "clearLevel", new Object[0]);
                Emulator.call("Game", "buildLayout", new Object[] {"obj 14 10 30 0 0 -1 0\nobj 14 20 80 0 0 -1 0\nobj 7 " + cases[i][0]
                        + " 51 1 1 -1 0\nobj 1 31 36 0 0 -1 0\nbelt 0 1\n", Boolean.FALSE});
                // The blade's state row is taken under the lock; it is the game's own array, so it
                // shows the values left after the run.
                blade = ((short[][]) Emulator.get("BattleWorld", "unitStates"))[2];
            }
            assertEquals(Boolean.TRUE, Emulator.call("Linkage", "isLinked", new Object[] {new Integer(0)}));
            // Sixty frames let the ball reach the blade; slot 11 must then read 0, and belt link 0
            // must survive only for the blade at 24.
            Emulator.runMachine(60);
            assertEquals("the ball struck the blade", 0, blade[11]);
            assertEquals("blade at " + cases[i][0], Boolean.valueOf(cases[i][1] == 0), Emulator.call("Linkage", "isLinked", new Object[] {new Integer(0)}));
            Emulator.press(LEFT_SOFT);
        }
    }
}
