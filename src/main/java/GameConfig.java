public final class GameConfig {
    static int topMargin = 29;

    public static int rowHeight = 29;
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * Computed once when the class loads, so TextRenderer font heights must be set by then.
     */
    public static final int menuStart = TextRenderer.mediumFontHeight + TextRenderer.smallFontHeight + 7;

    public static int itemHeight = 30;
    public static int itemWidth = 110;

    public static final int footerY = 53 + TextRenderer.largeFontHeight + 12;
    public static final int footerRow = 204 - GameConfig.footerY - 28 - 12;

    public static int listWidth;
    public static int listHeight;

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

    public static final int[] teams = {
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

    public static void computeListWidth() {
        // listHeight is derived from this value, so this must run before computeListHeight.
        listWidth = 31 + TextRenderer.largeFontHeight + 10;
    }

    public static void computeListHeight() {
        // Space left of a 204-pixel height after the list width, margins and one large text line.
        listHeight = 204 - listWidth - 32 - TextRenderer.largeFontHeight - 12;
    }
}
