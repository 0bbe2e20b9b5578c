/*
 * Draws and measures text in one of three fonts, selected by a style code (0 small, 1 medium, 2
 * large), and loads image frames and per-language string tables from bundled resources. Text too
 * wide for the 136-pixel band between 20-pixel margins scrolls back and forth, using per-slot
 * state kept in the static scroll arrays. String tables are decoded as ISO8859_1, cut into one
 * value per key by extractValues, and turned into line arrays by splitRows before being stored in
 * GameUi fields. initFonts must run before any draw or width call, and resetScroll must run before
 * a slot scrolls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer { 
    /**
     * The three heights start at fixed defaults from the static block; initFonts replaces them
     * with measured heights, taking 1 pixel off the medium height and 2 off the large.
     */
    public static int largeFontHeight;
    public static int mediumFontHeight;
    public static int smallFontHeight;
    private static Font smallFont;
    public static int lineSpacing;
    private static Font mediumFont;
    private static Font largeFont;
    /**
     * Offset, tick count and direction for up to five independently scrolling lines, indexed by
     * the slot number passed to drawScrollingText.
     */
    private static int[] scrollOffsets;
    private static int[] scrollTicks;
    private static int[] scrollDirections;
    
    static 
    {
        TextRenderer.smallFontHeight = 12;
        TextRenderer.mediumFontHeight = 15;
        TextRenderer.largeFontHeight = 18;
        TextRenderer.lineSpacing = 11;
        TextRenderer.scrollOffsets = new int[5];
        TextRenderer.scrollTicks = new int[5];
        // Directions start at zero, so a slot whose text starts inside the scroll range stays
        // still until resetScroll sets its direction to -1.
        TextRenderer.scrollDirections = new int[5];
    }
    
    public static void initFonts() {
        // MIDP constants: face 0 is system, style 1 is bold, size 16 is large, size 0 is medium
        // and size 8 is small.
        TextRenderer.largeFont = Font.getFont(0, 1, 16);
        TextRenderer.mediumFont = Font.getFont(0, 0, 0);
        TextRenderer.smallFont = Font.getFont(0, 0, 8);
        TextRenderer.smallFontHeight = TextRenderer.smallFont.getHeight();
        TextRenderer.mediumFontHeight = TextRenderer.mediumFont.getHeight() - 1;
        TextRenderer.largeFontHeight = TextRenderer.largeFont.getHeight() - 2;
    }
    
    /**
     * Fills array2 with the frames packed in resource s and maps each frame's id byte to its frame
     * index in array, which must be long enough for every id byte.
     */
    public static void loadImageFrames(final String s, final byte[] array, final Image[] array2, final int n) {
        final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(s);
        byte[] array3 = new byte[0];
        try {
            // Sizes the buffer from available(), so the whole resource must be readable at once.
            array3 = new byte[resourceAsStream.available()];
            new DataInputStream(resourceAsStream).readFully(array3);
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // header: frame count, then 5-byte entries (id byte + little-endian offset)
        final int i = array3[0] & 0xFF;
        for (int n2 = 0; n2 < i; ++n2) {
            // Entry n2 holds an id byte at 1+5*n2 followed by a 4-byte offset at 2+5*n2. A frame
            // ends where the next entry's offset begins, so the table needs count+1 offsets. For
            // example, with 2 frames, the offsets sit at bytes 2, 7 and 12.
            final int n3 = 2 + 5 * n2;
            final int n4 = (array3[n3 + 3] & 0xFF) << 24 | (array3[n3 + 2] & 0xFF) << 16 | (array3[n3 + 1] & 0xFF) << 8 | (array3[n3] & 0xFF);
            final int n5 = 2 + 5 * (n2 + 1);
            final int n6 = (array3[n5 + 3] & 0xFF) << 24 | (array3[n5 + 2] & 0xFF) << 16 | (array3[n5 + 1] & 0xFF) << 8 | (array3[n5] & 0xFF);
            array[array3[n2 * 5 + 1] & 0xFF] = (byte) n2;
            // The frame length is the next offset minus this one, and the bytes are decoded by
            // Image.createImage.
            array2[n2] = Image.createImage(array3, n4, n6 - n4);
        }
    }
    
    /**
     * Draws s in the large font, centred in 176 pixels at height n2, and blinks the character at
     * GameUi.nameCursor. The n parameter does not affect the drawing.
     */
    public static void drawCenteredBlinkingText(final String s, final Graphics graphics, final int n, final int n2, int n3) {
        final int n4 = (176 - getTextWidth(s, 2, false)) / 2;
        // With the tick reduced modulo 16, ticks 9 to 15 hide the cursor character. For example,
        // tick 25 becomes 9, so the character is hidden.
        n3 %= 16;
        graphics.setColor(7446462);
        graphics.setFont(TextRenderer.largeFont);
        int n5 = 0;
        for (int i = 0; i < s.length(); ++i) {
            // the character under the cursor is skipped during the second half of the blink cycle
            if (n3 > 8 && i == GameUi.nameCursor) {
                // The pen still advances past a hidden character, so the characters after it keep
                // their positions.
                n5 += graphics.getFont().charWidth(s.charAt(i));
            }
            else {
                graphics.drawChar(s.charAt(i), n4 + n5, n2, 20);
                n5 += graphics.getFont().charWidth(s.charAt(i));
            }
        }
    }
    
    /**
     * Draws s with its top-left corner at (n, n2), since anchor 20 is TOP|LEFT. A style other than
     * 0 to 2 leaves the current colour and font unchanged.
     */
    public static void drawStyledText(final String s, final Graphics graphics, final int n, final int n2, final int n3) {
        switch (n3) {
            case 0: {
                graphics.setColor(8662791);
                graphics.setFont(TextRenderer.smallFont);
                break;
            }
            case 1: {
                graphics.setColor(8662791);
                graphics.setFont(TextRenderer.mediumFont);
                break;
            }
            case 2: {
                graphics.setColor(7446462);
                graphics.setFont(TextRenderer.largeFont);
                break;
            }
        }
        graphics.drawString(s, n, n2, 20);
    }
    
    /**
     * Same styling as drawStyledText, but draws only the part after the first underscore. With no
     * underscore, indexOf returns -1 and the whole string is drawn.
     */
    private static void drawTextAfterUnderscore(final String s, final Graphics graphics, final int startX, final int n, final int n2) {
        int x = startX;
        final int index = s.indexOf('_');
        switch (n2) {
            case 0: {
                graphics.setColor(8662791);
                graphics.setFont(TextRenderer.smallFont);
                break;
            }
            case 1: {
                graphics.setColor(8662791);
                graphics.setFont(TextRenderer.mediumFont);
                break;
            }
            case 2: {
                graphics.setColor(7446462);
                graphics.setFont(TextRenderer.largeFont);
                break;
            }
        }
        graphics.drawString(s.substring(index + 1), x, n, 20);
    }
    
    /**
     * Returns the height for a style code, or 0 for an unknown code.
     */
    public static int getFontHeight(final int n) {
        if (n == 0) {
            return TextRenderer.smallFontHeight;
        }
        if (n == 1) {
            return TextRenderer.mediumFontHeight;
        }
        if (n == 2) {
            return TextRenderer.largeFontHeight;
        }
        return 0;
    }
    
    /**
     * When b is set, the text up to and including the first underscore is left out of the
     * measurement. For example, "3_Hello" measures "Hello". An unknown style gives width 0.
     */
    public static int getTextWidth(final String s, final int n, final boolean b) {
        int index = -1;
        if (b) {
            index = s.indexOf('_');
        }
        final int index2 = index + 1;
        switch (n) {
            case 0: {
                return TextRenderer.smallFont.stringWidth(s.substring(index2));
            }
            case 1: {
                return TextRenderer.mediumFont.stringWidth(s.substring(index2));
            }
            case 2: {
                return TextRenderer.largeFont.stringWidth(s.substring(index2));
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * A negative slot resets all five slots. Slots 0 to 3 reset just that slot, and any other
     * value does nothing. Direction -1 makes the offset grow, because drawScrollingText subtracts
     * the direction.
     */
    public static void resetScroll(final int n) {
        if (n < 0) {
            for (int i = 0; i < 5; ++i) {
                TextRenderer.scrollOffsets[i] = 0;
                TextRenderer.scrollTicks[i] = 0;
                TextRenderer.scrollDirections[i] = -1;
            }
            return;
        }
        if (n < 4) {
            TextRenderer.scrollOffsets[n] = 0;
            TextRenderer.scrollTicks[n] = 0;
            TextRenderer.scrollDirections[n] = -1;
        }
    }
    
    /**
     * Draws s at height n2 with style n3. When b2 is set, only the text after the first underscore
     * is drawn. Text wider than 136 pixels, with slot n4 below five, is clipped to the margins
     * and, when b is true, scrolls. Otherwise it is centred in 176 pixels, and only the underscore
     * variant adds n to the x position. A negative n4 must not be passed.
     */
    public static void drawScrollingText(final String s, final Graphics graphics, final int n, final int n2, final int n3, final boolean b, final boolean b2, final int n4) {
        final int textWidth = getTextWidth(s, n3, b2);
        if (textWidth > 136 && n4 < TextRenderer.scrollOffsets.length) {
            // text too wide: scroll it back and forth inside a clipped area
            if (TextRenderer.scrollOffsets[n4] + 2 < 0) {
                TextRenderer.scrollDirections[n4] = -1;
            }
            if (TextRenderer.scrollOffsets[n4] - 2 > textWidth - 136) {
                TextRenderer.scrollDirections[n4] = 1;
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // The clip's left edge is the larger of 20 and the current clip x, and the width is
            // mirrored so the right margin matches.
            final int n5 = (20 > clipX) ? 20 : clipX;
            graphics.setClip(n5, clipY, 176 - n5 * 2, clipHeight);
            if (b) {
                if (b2) {
                    drawTextAfterUnderscore(s, graphics, 20 - TextRenderer.scrollOffsets[n4], n2, n3);
                }
                else {
                    drawStyledText(s, graphics, 20 - TextRenderer.scrollOffsets[n4], n2, n3);
                }
                // The offset moves one pixel on every second call. The tick count wraps at 200,
                // which is even, so it is always reset inside this branch and stays bounded.
                if (++TextRenderer.scrollTicks[n4] % 2 == 0) {
                    TextRenderer.scrollOffsets[n4] -= TextRenderer.scrollDirections[n4];
                    if (TextRenderer.scrollTicks[n4] == 200) {
                        TextRenderer.scrollTicks[n4] = 0;
                    }
                }
            }
            else if (b2) {
                drawTextAfterUnderscore(s, graphics, 20, n2, n3);
            }
            else {
                drawStyledText(s, graphics, 20, n2, n3);
            }
            // Restores the caller's clip so later drawing is not confined to the scroll band.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        if (b2) {
            drawTextAfterUnderscore(s, graphics, n + (176 - textWidth) / 2, n2, n3);
            return;
        }
        drawStyledText(s, graphics, (176 - textWidth) / 2, n2, n3);
    }
    
    /**
     * For each key in array order, returns the text between the key and the next ';', or null when
     * either is absent. The c parameter does not affect the result.
     */
    private static String[] extractValues(final String s, final String[] array, final char c) {
        final String[] array3 = new String[array.length];
        int index = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            int n2;
            // Each key is searched from the ';' that ended the previous value, so keys must appear
            // in the text in array order. After a missing key, the search restarts from the first
            // ';' in the text. For example, in "0:a\nb\n;1:c\n;" the key "0:" yields "a\nb\n".
            if (s.indexOf(array[i], index) != -1) {
                n2 = s.indexOf(array[i], index) + array[i].length();
            }
            else {
                n2 = -1;
            }
            index = s.indexOf(';', n2);
            if (n2 != -1 && index != -1) {
                array3[i] = s.substring(n2, index);
            }
            else {
                array3[i] = null;
            }
        }
        return array3;
    }
    
    /**
     * Returns null for null input. The c and c2 parameters do not affect the result.
     */
    private static String[][] splitRows(final char c, final char c2, final String s) {
        if (s == null) {
            return null;
        }
        final int length = s.length();
        StringBuffer stringBuffer = new StringBuffer();
        final Vector<String[]> vector = new Vector<String[]>();
        final Vector<String> vector2 = new Vector<String>();
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 == '\n' || char1 == '\n') {
                // Empty lines are dropped, because only a non-empty buffer is stored.
                if (stringBuffer.length() != 0) {
                    vector2.addElement(stringBuffer.toString());
                }
                stringBuffer = new StringBuffer();
                // the collected lines form a row only at the final newline
                if (char1 == '\n' && i + 1 != s.length()) {
                    continue;
                }
                // For example, "Play\r\nQuit\n" yields one row, ["Play","Quit"], because the '\r'
                // is skipped.
                final int size = vector2.size();
                final String[] array = new String[size];
                for (int j = 0; j < size; ++j) {
                    array[j] = vector2.elementAt(j);
                }
                vector.addElement(array);
                vector2.removeAllElements();
            }
            else {
                if (char1 == '\r' || char1 == '\n') {
                    continue;
                }
                stringBuffer.append(char1);
            }
        }
        System.gc();
        final String[][] array2 = new String[vector.size()][];
        for (int k = 0; k < vector.size(); ++k) {
            array2[k] = vector.elementAt(k);
        }
        // Any two-character input ends up with a first row of two nulls, whatever the characters
        // were.
        if (length == 2) {
            array2[0] = new String[2];
            array2[0][0] = null;
            array2[0][1] = null;
        }
        System.gc();
        return array2;
    }
    
    /**
     * Greedily wraps s into lines no wider than n2 pixels in style n. Words break at spaces, or at
     * a hyphen that comes before the next space and is not at index 0. Separators stay at the end
     * of each line.
     */
    public static String[] wrapText(final String s, final int n, final int n2) {
        String string = "";
        final Vector<String> vector = new Vector<String>();
        int n3 = 0;
        int n4 = 0;
        boolean b = true;
        while (n4 != -1 && n3 < s.length() && n4 < s.length() - 1) {
            n4 = s.indexOf(" ", n3);
            if (s.indexOf("-", n3) < n4 && s.indexOf("-", n3) > 0) {
                n4 = s.indexOf("-", n3);
            }
            if (n4 == -1) {
                // With no break left, the last word runs to the final character, and reaching that
                // index ends the loop.
                n4 = s.length() - 1;
            }
            // The fit test leaves out the separator. For example, when only "one two" fits, "one
            // two three" becomes ["one two ", "three"].
            if (getTextWidth(new StringBuffer().append(string).append(s.substring(n3, n4)).toString(), n, false) <= n2) {
                string = new StringBuffer().append(string).append(s.substring(n3, n4 + 1)).toString();
                n3 = n4 + 1;
                b = false;
            }
            else {
                // When the last word does not fit after earlier words, the current line is stored
                // here and again below with the word alone, so the word ends up on its own line.
                if (n4 == s.length() - 1 && !b) {
                    vector.addElement(string);
                    string = s.substring(n3, n4 + 1);
                }
                // a word wider than the line is put on a line of its own
                if (b) {
                    string = new StringBuffer().append(string).append(s.substring(n3, n4 + 1)).toString();
                    n3 = n4 + 1;
                }
                // If the word did not fit and was not the last, n3 is not advanced, so the next
                // pass retries the word on an empty line.
                vector.addElement(string);
                string = "";
                b = true;
            }
        }
        if (string != "") {
            vector.addElement(string);
        }
        // Text with no break point that yields nothing is returned as a single line.
        if (vector.size() == 0 && s != "") {
            vector.addElement(s);
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = vector.elementAt(i);
        }
        return array;
    }
    
    /**
     * Reads entry "/<languageIndex>.txt" from "/levels.dat", takes the value under key "n:" (for
     * example "3:" for level 3), and stores its lines in GameUi.goalNames. A negative level falls
     * back to key "0:".
     */
    public static void loadLevelInfo(int n) {
        DataArchive.loadDataFile("/levels.dat", 0);
        DataArchive.seekEntry(new StringBuffer().append("/").append(GameUi.languageIndex).append(".txt").toString());
        final byte[] array2 = new byte[DataArchive.remaining()];
        try {
            DataArchive.readBytes(array2);
        }
        catch (Exception ex) {}
        DataArchive.closeDataFile();
        if (n < 0) {
            n = 0;
        }
        final String[] array = new String[] { new StringBuffer().append(n).append(":").toString() };
        String text = null;
        try {
            // ISO8859_1 maps each byte to exactly one character, so the byte count equals the text
            // length.
            text = new String(array2, "ISO8859_1");
        }
        catch (Exception ex) {}
        GameUi.goalNames = splitRows('\n', '\n', extractValues(text, array, ';')[0])[0];
    }
    
    /**
     * Reads entry "/<languageIndex>.txt" from "/menu.dat" and fills the GameUi string tables. Each
     * fragment index selects the value for the key at the same position in GameUi.stringKeys.
     */
    public static void loadMenuStrings() {
        byte[] array = null;
        try {
            DataArchive.loadDataFile("/menu.dat", 0);
            DataArchive.seekEntry(new StringBuffer().append("/").append(GameUi.languageIndex).append(".txt").toString());
            array = new byte[DataArchive.remaining()];
            DebugLog.trace(new StringBuffer().append("b len = ").append(array.length).toString());
        }
        catch (Exception ex) {
            DebugLog.error("loadMenuStrings");
        }
        try {
            DataArchive.readBytes(array);
        }
        catch (Exception ex) {}
        DataArchive.closeDataFile();
        GameUi.talkTable = new String[5][];
        String text = null;
        try {
            text = new String(array, "ISO8859_1");
        }
        catch (Exception ex) {
            DebugLog.error("Unsupported encoding");
        }
        final String[] fragments = extractValues(text, GameUi.stringKeys, ';');
        System.gc();
        DebugLog.trace(new StringBuffer().append("fragments len = ").append(fragments.length).toString());
        GameUi.talkTable[0] = splitRows('\n', '\n', fragments[0])[0];
        // Dropping each consumed fragment before System.gc lets the collector reclaim its text
        // while the next table is built.
        fragments[0] = null;
        System.gc();
        GameUi.talkTable[2] = splitRows('\n', '\n', fragments[2])[0];
        fragments[2] = null;
        System.gc();
        // keep entries 0-4 and 6, dropping entry 5
        final String[] talkCase = GameUi.talkTable[2];
        // The source row must hold at least seven lines for this copy to succeed.
        GameUi.talkTable[2] = new String[6];
        GameUi.talkTable[2][0] = talkCase[0];
        GameUi.talkTable[2][1] = talkCase[1];
        GameUi.talkTable[2][2] = talkCase[2];
        GameUi.talkTable[2][3] = talkCase[3];
        GameUi.talkTable[2][4] = talkCase[4];
        GameUi.talkTable[2][5] = talkCase[6];
        System.gc();
        GameUi.talkTable[1] = splitRows('\n', '\n', fragments[1])[0];
        fragments[1] = null;
        System.gc();
        GameUi.talkTable[3] = splitRows('\n', '\n', fragments[3])[0];
        GameUi.talkTable[4] = splitRows('\n', '\n', fragments[4])[0];
        GameUi.inGameMenuItems = splitRows('\n', '\n', fragments[10])[0];
        GameUi.enterNameTexts = splitRows('\n', '\n', fragments[7])[0];
        GameUi.toggleLabels = splitRows('\n', '\n', fragments[6])[0];
        GameUi.headerLabels = splitRows('\n', '\n', fragments[5])[0];
        GameUi.infoLabels = splitRows('\n', '\n', fragments[8])[0];
        GameUi.languageNames = splitRows('\n', '\n', fragments[9])[0];
        splitRows('\n', '\n', fragments[11]);
        GameUi.objectHelpTexts = splitRows('\n', '\n', fragments[12])[0];
        GameUi.helpTexts = splitRows('\n', '\n', fragments[13])[0];
        GameUi.controlsTexts = splitRows('\n', '\n', fragments[14])[0];
        GameUi.levelMenuItems = splitRows('\n', '\n', fragments[17])[0];
        GameUi.confirmSaveTexts = splitRows('\n', '\n', fragments[18])[0];
        GameUi.levelNameTexts = splitRows('\n', '\n', fragments[19])[0];
        GameUi.communityItems = splitRows('\n', '\n', fragments[20])[0];
        GameUi.communityAboutTexts = splitRows('\n', '\n', fragments[21])[0];
        GameUi.fansiteItems = splitRows('\n', '\n', fragments[22])[0];
        GameUi.gameItems = splitRows('\n', '\n', fragments[23])[0];
        GameUi.confirmGoalTexts = splitRows('\n', '\n', fragments[24])[0];
        GameUi.mechMenuItems = splitRows('\n', '\n', fragments[25])[0];
        GameUi.loadLevelItems = splitRows('\n', '\n', fragments[26])[0];
        GameUi.objectNames = splitRows('\n', '\n', fragments[27])[0];
        GameUi.effectWords = splitRows('\n', '\n', fragments[28])[0];
        splitRows('\n', '\n', fragments[29]);
        splitRows('\n', '\n', fragments[30]);
        GameUi.objectItems = splitRows('\n', '\n', fragments[31])[0];
        GameUi.workshopItems = splitRows('\n', '\n', fragments[32])[0];
        GameUi.restartTexts = splitRows('\n', '\n', fragments[33])[0];
        GameUi.newGameTexts = splitRows('\n', '\n', fragments[34])[0];
        GameUi.languageMenuItems = splitRows('\n', '\n', fragments[35])[0];
        GameUi.hintStrings = splitRows('\n', '\n', fragments[36])[0];
        GameUi.levelNames = splitRows('\n', '\n', fragments[37])[0];
        final String[] array3 = splitRows('\n', '\n', fragments[38])[0];
        GameUi.levelValues = new int[array3.length];
        for (int i = 0; i < array3.length; ++i) {
            // Every line of this fragment must be a decimal integer, or parseInt throws
            // NumberFormatException.
            GameUi.levelValues[i] = Integer.parseInt(array3[i]);
        }
        GameUi.endingTexts = splitRows('\n', '\n', fragments[39])[0];
        GameUi.workshopHelpTexts = splitRows('\n', '\n', fragments[40])[0];
        // Entry 5 overwrites entry 4 before the truncation below, so the final list holds source
        // entries 0 to 3 and 5. At least six lines are required.
        GameUi.loadLevelItems[4] = GameUi.loadLevelItems[5];
        // shrink the load-level list to its first five entries
        final String[] array2 = new String[5];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = GameUi.loadLevelItems[i];
        }
        GameUi.loadLevelItems = new String[5];
        for (int i = 0; i < GameUi.loadLevelItems.length; ++i) {
            GameUi.loadLevelItems[i] = array2[i];
        }
    }
}
