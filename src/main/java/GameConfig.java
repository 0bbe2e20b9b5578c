public final class GameConfig {
    static int topMargin = 29;

    public static int innerX = 29;
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * Computed once when the class loads, so TextRenderer font heights must be set by then.
     */
    public static final int menuStart = TextRenderer.mediumFontHeight + TextRenderer.smallFontHeight + 7;

    public static int maxObjects = 30;
    public static int itemWidth = 110;

    public static final int scrollStartY = 53 + TextRenderer.largeFontHeight + 12;
    public static final int scrollEndY = 204 - GameConfig.scrollStartY - 28 - 12;

    public static int compactScrollStartY;
    public static int scrollBottomY;

    public static int columns = 4;

    public static final String soundFiles[] = {
        "/choose.mid",
        "/put.mid",
        "/sim.mid",
        "/take.mid",
        "/theme.mid",
        "/trash.mid",
        "/appl.amr",
        "/select.mid"
    };

    public static final int[] keyLetterCounts = {
        0,
        0,
        3,
        3,
        3,
        3,
        3,
        4,
        3,
        4
    };

    public static void computeCompactScrollStartY() {
        // scrollBottomY is derived from this value, so this must run before computeScrollBottomY.
        compactScrollStartY = 31 + TextRenderer.largeFontHeight + 10;
    }

    public static void computeScrollBottomY() {
        // Space left of a 204-pixel height after the compact scroll start, margins and one large
        // text line.
        scrollBottomY = 204 - compactScrollStartY - 32 - TextRenderer.largeFontHeight - 12;
    }
}
