/*
 * Each story level from firstLevel to lastLevel is loaded in the emulator and its solution lines
 * are charged against the level's stock. The solution is then rebuilt together with the level's
 * own layout, and the machine must reach the win state 56 within 3000 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every story level is solved by the objects of its stock: the scripted solution in
 * solutions/N.txt (the level format's obj, belt and rope lines, numbered after the level's own
 * objects) is placed and the machine run until the win screen opens.
 */
public class LevelsTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    static String read(String name) throws Exception {
        InputStream in = LevelsTest.class.getResourceAsStream(name);
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return new String(data, "UTF-8");
    }

    @Test
    public void everyLevelHasASolutionFromItsStock() throws Exception {
        // The range comes from system properties and is inclusive, so -DfirstLevel=3 -DlastLevel=3
        // checks level 3 alone; by default levels 0 to 45 run.
        int last = Integer.getInteger("lastLevel", 45).intValue();
        for (int level = Integer.getInteger("firstLevel", 0).intValue(); level <= last; level++) {
            Emulator.startLevel(level);
            String solution = read("/solutions/" + level + ".txt");
            synchronized (Emulator.lock()) {
                short[][] stock = (short[][]) Emulator.get("GameUi", "objectCounts");
                String[] lines = solution.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String[] words = lines[i].trim().split(" +");
                    // An obj line names its type in its second word, belt and rope lines count as
                    // types 17 and 18, and any other line costs nothing.
                    int type = words[0].equals("obj") ? Integer.parseInt(words[1]) : words[0].equals("belt") ? 17 : words[0].equals("rope") ? 18 : -1;
                    if (type != -1) {
                        int row = ((Integer) Emulator.call("Game", "gridRow", new Object[] {new Integer(type)})).intValue();
                        // Column 1 of the type's stock row is the count left, and the
                        // post-decrement uses one per line: a row holding 1 passes the first obj
                        // of that type and fails the second.
                        assertTrue("level " + level + ": " + lines[i] + " is not in the stock", stock[row][1]-- > 0);
                    }
                }
                // The level's own objects are written first, so the solution's numbering, which
                // follows them, lines up when both are built together.
                String layout = (String) Emulator.call("Game", "writeLayout", new Object[] {Boolean.FALSE});
                Emulator.call("Game", "clearLevel", new Object[0]);
                Emulator.call("Game", "buildLayout", new Object[] {layout + solution, Boolean.FALSE});
            }
            assertEquals("level " + level + " is not won", 56, Emulator.runMachine(3000));
        }
    }
}
