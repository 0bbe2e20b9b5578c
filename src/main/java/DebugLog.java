/*
 * Prints trace and error lines to standard output and keeps a title and subtitle that drawTitles
 * paints over a blue 240-by-320 area; DataArchive's failure handlers set them.
 */
import javax.microedition.lcdui.Graphics;

public final class DebugLog {

    public static String title = null;
    private static String subtitle = null;

    public static void setTitles(String title, String subtitle) {
        DebugLog.title = new String(title);
        DebugLog.subtitle = new String(subtitle);
    }

    public static void drawTitles(Graphics g) {
        // Nothing is drawn until setTitles has stored both strings.
        if((title == null) || (subtitle == null)) {
            return;
        }
        g.setColor(0, 0, 255);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.drawString(title, 2, 5, 0);
        g.drawString(subtitle, 2, 25, 0);
    }

    public static void trace(String message) {
        System.out.println("TRACE: " + message);
    }

    public static void error(String message) {
        System.out.println("ERROR: " + message);
    }
}
