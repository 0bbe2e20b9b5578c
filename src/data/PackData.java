import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Build-time data packer. Usage:
 *   java -Djava.awt.headless=true src/data/PackData.java SOURCE_DIR OUTPUT_DIR
 *
 * Reads the readable sources in SOURCE_DIR (menu/*.txt, levels/*.txt, layouts/*.txt, sprites.txt,
 * images.txt, sounds.txt) and writes the game's resources into OUTPUT_DIR: menu.dat, levels.dat,
 * layouts.dat, sprites.dat, the placeholder PNGs, the /arrows frame file and silent sounds.
 */
public class PackData {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java PackData.java SOURCE_DIR OUTPUT_DIR");
            System.exit(2);
        }
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // A missing text folder only warns, but a missing sprites.txt, images.txt or sounds.txt
        // fails in rows.
        packTexts(src.resolve("menu"), out.resolve("menu.dat"));
        packTexts(src.resolve("levels"), out.resolve("levels.dat"));
        packTexts(src.resolve("layouts"), out.resolve("layouts.dat"));
        packSprites(src.resolve("sprites.txt"), out.resolve("sprites.dat"));
        packImages(src.resolve("images.txt"), out);
        writeSounds(src.resolve("sounds.txt"), out);
    }

    // ---------------------------------------------------------------- archives (DataArchive)

    /** Writes a DataArchive: data size, entry count, (hash, offset, length) per entry, data. */
    static void writeArchive(Map<String, byte[]> entries, Path file) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        Map<Integer, String> seen = new HashMap<>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // Only the hash of a name is stored, so two names with equal String.hashCode could not
            // be told apart. The build stops instead of writing either one.
            int hash = e.getKey().hashCode();
            if (seen.containsKey(hash)) {
                throw new IOException("hash clash: " + e.getKey() + " and " + seen.get(hash));
            }
            seen.put(hash, e.getKey());
            t.writeInt(hash);
            // Offsets count from the start of the data block, not the file. For entries of 10 and
            // 4 bytes the offsets are 0 and 10.
            t.writeInt(data.size());
            t.writeInt(e.getValue().length);
            data.write(e.getValue());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // Header: data size, then entry count. The table starts at byte 8 with 12 bytes a row, and
        // data follows at 8 + 12 * count.
        a.writeInt(data.size());
        a.writeInt(entries.size());
        table.writeTo(a);
        data.writeTo(a);
        write(file, all.toByteArray());
    }

    /** Packs every *.txt of a folder as "/NAME.txt", UTF-8 in, ISO-8859-1 and LF out. */
    static void packTexts(Path dir, Path file) throws IOException {
        if (!Files.isDirectory(dir)) {
            System.err.println("PackData: warning: " + dir + " missing, " + file.getFileName() + " not written");
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> p.getFileName().toString().endsWith(".txt"))
                    .sorted(Comparator.comparing(PackData::sortKey))
                    .collect(Collectors.toList());
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Path p : files) {
            String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            // Without this a leading byte order mark would count as a character above 0xFF and be
            // written as '?'.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            // CRLF is replaced first; replacing lone CR first would turn every CRLF into two line
            // breaks.
            text = text.replace("\r\n", "\n").replace('\r', '\n');
            for (int i = 0; i < text.length(); i++) {
                // This only warns. getBytes(ISO_8859_1) writes '?' for each such character and the
                // build goes on.
                if (text.charAt(i) > 0xFF) {
                    System.err.println("PackData: warning: " + p + ": '" + text.charAt(i) + "' is not ISO-8859-1, written as '?'");
                }
            }
            // The key keeps ".txt", e.g. "/3.txt", which is the form Game.readLayout seeks.
            entries.put("/" + p.getFileName(), text.getBytes(StandardCharsets.ISO_8859_1));
        }
        writeArchive(entries, file);
    }

    /** Numeric file names sort by number (2.txt before 10.txt), others after them by name. */
    static String sortKey(Path p) {
        String n = p.getFileName().toString().replace(".txt", "");
        // Zero padding makes string order match number order: "2" gives "000000002", which sorts
        // before "000000010". '~' sorts after the digits, so named files follow all numbered ones.
        return n.matches("\\d+") ? String.format("%09d", Integer.parseInt(n)) : "~" + n;
    }

    // ---------------------------------------------------------------- sprites.dat

    // Property block tags, in the order they are written for each frame.
    static final String[] PROP_KEYS = {"hit", "sy", "sx", "flags"};
    static final int[] PROP_TAGS = {0x0000FF, 0x00FF00, 0xFF0000, 0x005500};

    static void packSprites(Path txt, Path file) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int expected = 0;
        for (String[] f : rows(txt)) {
            String where = txt + ": animation " + f[0];
            int id = num(f[0], where);
            if (id != expected) {
                throw new IOException(where + ": ids must run 0, 1, 2 ... without gaps (expected " + expected + ")");
            }
            expected++;
            int frames = num(f[1], where);
            // Rows with fewer than 11 fields stop the build with an
            // ArrayIndexOutOfBoundsException, because f[10] is read before any checks run.
            int w = num(f[2], where);
            int h = num(f[3], where);
            int[] box = {num(f[4], where), num(f[5], where), num(f[6], where), num(f[7], where)};
            Color colour = colour(f[8], where);
            String shape = f[9];
            String label = f[10];
            // Frame count, width, height and box values are each written as one byte, hence these
            // ranges.
            if (frames < 1 || frames > 8) {
                throw new IOException(where + ": frame count must be 1..8");
            }
            if (w < 1 || w > 127 || h < 1 || h > 127) {
                throw new IOException(where + ": width and height must be 1..127");
            }
            for (int v : box) {
                if (v < 0 || v > 127) {
                    throw new IOException(where + ": box values must be 0..127");
                }
            }
            // per key: one (a, b) pair per frame, the last pair repeated for later frames
            List<int[][]> props = new ArrayList<>();
            List<Integer> tags = new ArrayList<>();
            Map<String, String> given = new HashMap<>();
            for (int i = 11; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                if (eq < 0) {
                    throw new IOException(where + ": expected key=value, got " + f[i]);
                }
                // For a repeated key the last value wins.
                given.put(f[i].substring(0, eq), f[i].substring(eq + 1));
            }
            for (int k = 0; k < PROP_KEYS.length; k++) {
                // Keys are removed as they are used, so anything left over is unknown and rejected
                // below.
                String v = given.remove(PROP_KEYS[k]);
                if (v == null) {
                    continue;
                }
                String[] pairs = v.split(";");
                int[][] values = new int[frames][2];
                for (int fr = 0; fr < frames; fr++) {
                    // Extra pairs beyond the frame count are ignored and missing ones repeat the
                    // last. With 4 frames, "1,2;3,4" gives 1,2 for frame 0 and 3,4 for frames 1 to
                    // 3.
                    String[] ab = pairs[Math.min(fr, pairs.length - 1)].split(",");
                    if (ab.length != 2) {
                        throw new IOException(where + ": " + PROP_KEYS[k] + " needs a,b pairs");
                    }
                    for (int j = 0; j < 2; j++) {
                        values[fr][j] = num(ab[j], where);
                        // ByteArrayOutputStream.write keeps the low 8 bits, so -1 is stored as
                        // 0xFF.
                        if (values[fr][j] < -128 || values[fr][j] > 127) {
                            throw new IOException(where + ": values must fit a signed byte");
                        }
                    }
                }
                props.add(values);
                tags.add(PROP_TAGS[k]);
            }
            if (!given.isEmpty()) {
                throw new IOException(where + ": unknown keys " + given.keySet());
            }

            ByteArrayOutputStream ani = new ByteArrayOutputStream();
            // .ani layout: frame count, 4 box bytes, property count, then 5 bytes per property per
            // frame (3-byte tag, a, b), then an offset and a length per frame, then the PNGs.
            ani.write(frames);
            for (int v : box) {
                ani.write(v);
            }
            ani.write(props.size());
            for (int fr = 0; fr < frames; fr++) {
                for (int k = 0; k < props.size(); k++) {
                    int tag = tags.get(k);
                    // These three bytes give the tag high byte first.
                    ani.write(tag >> 16);
                    ani.write(tag >> 8);
                    ani.write(tag);
                    ani.write(props.get(k)[fr][0]);
                    ani.write(props.get(k)[fr][1]);
                }
            }
            List<byte[]> pngs = new ArrayList<>();
            for (int fr = 0; fr < frames; fr++) {
                // later frames are drawn a little darker so they can be told apart
                Color c = shade(colour, 1.0 - 0.09 * fr);
                // A label of "-" shows the animation id instead.
                pngs.add(png(drawBlock(w, h, c, shape, "-".equals(label) ? "" + id : label, id)));
            }
            DataOutputStream d = new DataOutputStream(ani);
            // PNG offsets count from the first PNG. Sizes 300 and 280 give (0, 300) and (300,
            // 280).
            int offset = 0;
            for (byte[] p : pngs) {
                d.writeInt(offset);
                d.writeInt(p.length);
                offset += p.length;
            }
            for (byte[] p : pngs) {
                ani.write(p);
            }
            entries.put("/" + id + ".ani", ani.toByteArray());
        }
        writeArchive(entries, file);
    }

    // ---------------------------------------------------------------- images.txt

    static void packImages(Path txt, Path out) throws IOException {
        // frame files (lines starting with "frame") are collected here in order of appearance
        Map<String, List<Object[]>> frameFiles = new LinkedHashMap<>();
        for (String[] f : rows(txt)) {
            String where = txt + ": " + f[0];
            if (f[0].equals("frame")) {
                // frame FILE ID WIDTH HEIGHT COLOUR SHAPE
                where = txt + ": frame " + f[1] + " " + f[2];
                int id = num(f[2], where);
                BufferedImage img = drawBlock(num(f[3], where), num(f[4], where), colour(f[5], where), f[6], "", -1);
                // Frames are grouped by file in order of first appearance, and each file keeps its
                // frames in row order.
                frameFiles.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Object[] {id, png(img)});
                continue;
            }
            // PATH WIDTH HEIGHT COLOUR [cols=N] [LABEL ...]
            int w = num(f[1], where);
            int h = num(f[2], where);
            Color colour = colour(f[3], where);
            int cols = 1;
            int first = 4;
            if (f.length > 4 && f[4].startsWith("cols=")) {
                cols = num(f[4].substring(5), where);
                first = 5;
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // A sheet of N columns uses the game's rule: column width (w + 1) / N, with the last
            // pixel of each column left clear as a gap. A single image fills the whole area.
            int cw = cols == 1 ? w + 1 : (w + 1) / cols;
            for (int c = 0; c < cols; c++) {
                // Columns without a label are left blank.
                String label = first + c < f.length ? f[first + c] : "-";
                // Every second column is drawn 6% darker, so neighbouring columns can be told
                // apart.
                Color cc = cols == 1 ? colour : shade(colour, 1.0 - 0.06 * (c % 2));
                BufferedImage part = drawBlock(cw - 1, h, cc, "box", "-".equals(label) ? "" : label, -1);
                img.getGraphics().drawImage(part, c * cw, 0, null);
            }
            // The leading '/' is dropped; Path.resolve with an absolute path would ignore out and
            // return that path.
            write(out.resolve(f[0].substring(1)), png(img));
        }
        for (Map.Entry<String, List<Object[]>> e : frameFiles.entrySet()) {
            writeFrameFile(e.getValue(), out.resolve(e.getKey().substring(1)));
        }
    }

    /**
     * The layout TextRenderer.loadImageFrames reads: a count byte, then count + 1 entries of an id
     * byte and a little-endian absolute offset (the last entry only marks the end), then the PNGs.
     */
    static void writeFrameFile(List<Object[]> frames, Path file) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = frames.size();
        b.write(n);
        // Header size: 1 count byte plus 5 bytes for each of n + 1 entries. For n = 2 the first
        // PNG starts at 16.
        int offset = 1 + 5 * (n + 1);
        for (int i = 0; i <= n; i++) {
            // The closing entry has id 0xFF and an offset equal to the file length.
            b.write(i < n ? (Integer) frames.get(i)[0] : 0xFF);
            b.write(offset);
            b.write(offset >> 8);
            b.write(offset >> 16);
            b.write(offset >> 24);
            if (i < n) {
                offset += ((byte[]) frames.get(i)[1]).length;
            }
        }
        for (Object[] fr : frames) {
            b.write((byte[]) fr[1]);
        }
        write(file, b.toByteArray());
    }

    // ---------------------------------------------------------------- sounds

    /** Silent placeholders: a one-track MIDI file or an AMR-NB file of NO_DATA frames. */
    static void writeSounds(Path txt, Path out) throws IOException {
        for (String[] f : rows(txt)) {
            String path = f[0];
            byte[] data;
            if (path.endsWith(".amr")) {
                // 6-byte "#!AMR\n" header followed by 25 one-byte frames.
                data = new byte[6 + 25];
                System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
                // 25 frames of 20 ms: frame type 15 (NO_DATA) with the quality bit set
                java.util.Arrays.fill(data, 6, data.length, (byte) 0x7C);
            } else {
                data = new byte[] {
                    'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, // format 0, 1 track, 96 ticks a beat
                    'M', 'T', 'r', 'k', 0, 0, 0, 15,
                    0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us a beat
                    96, (byte) 0xB0, 0x7B, 0, // after one silent beat: all notes off
                    0, (byte) 0xFF, 0x2F, 0 // end of track
                };
            }
            write(out.resolve(path.substring(1)), data);
        }
    }

    // ---------------------------------------------------------------- drawing

    /**
     * A flat block of colour: "box" fills the area with a darker 1-pixel border, "round" an
     * ellipse, "left"/"right"/"up"/"down" a triangle pointing that way; outside the shape is clear.
     * The label, if any and if it fits, is drawn in the middle with a small built-in font;
     * otherwise a sprite (id >= 0) shows its id.
     */
    static BufferedImage drawBlock(int w, int h, Color c, String shape, String label, int id) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color edge = shade(c, 0.6);
        switch (shape) {
            case "box":
                g.setColor(edge);
                g.fillRect(0, 0, w, h);
                g.setColor(c);
                // Blocks narrower or lower than 3 pixels get no inner fill and show only the edge
                // colour.
                g.fillRect(1, 1, w - 2, h - 2);
                break;
            case "round":
                g.setColor(edge);
                g.fillOval(0, 0, w, h);
                g.setColor(c);
                g.fillOval(1, 1, w - 2, h - 2);
                break;
            case "left":
                fill(g, c, new int[] {w, 0, w}, new int[] {0, h / 2, h});
                break;
            case "right":
                fill(g, c, new int[] {0, w, 0}, new int[] {0, h / 2, h});
                break;
            case "up":
                fill(g, c, new int[] {0, w / 2, w}, new int[] {h, 0, h});
                break;
            case "down":
                fill(g, c, new int[] {0, w / 2, w}, new int[] {0, h, 0});
                break;
            default:
                throw new IllegalArgumentException("unknown shape " + shape);
        }
        g.dispose();
        // a sprite whose label does not fit shows its id instead
        if (!label.isEmpty() && !drawText(img, label.toUpperCase(), c) && id >= 0) {
            drawText(img, "" + id, c);
        }
        return img;
    }

    static void fill(Graphics2D g, Color c, int[] xs, int[] ys) {
        g.setColor(c);
        g.fillPolygon(new Polygon(xs, ys, 3));
    }

    // 3x5 glyphs, five rows of three bits each, top row first
    static final String GLYPHS =
            "A010101111101101 B110101110101110 C011100100100011 D110101101101110 E111100110100111 "
          + "F111100110100100 G011100101101011 H101101111101101 I111010010010111 J001001001101010 "
          + "K101101110101101 L100100100100111 M101111111101101 N110101101101101 O010101101101010 "
          + "P110101110100100 Q010101101110011 R110101110101101 S011100010001110 T111010010010010 "
          + "U101101101101111 V101101101101010 W101101111111101 X101101010101101 Y101101010010010 "
          + "Z111001010100111 0111101101101111 1010110010010111 2110001010100111 3110001010001110 "
          + "4101101111001001 5111100110001110 6011100111101111 7111001010010010 8111101111101111 "
          + "9111101111001110 >100010001010100 <001010100010001 -000000111000000 ?110001010000010 "
          + "!010010010000010 .000000000000010 +000010111010000 _000000000000111";

    /** Draws text centred in the image, as large as fits (at most 4x); false if it does not fit. */
    static boolean drawText(BufferedImage img, String text, Color back) {
        Map<Character, String> font = new HashMap<>();
        for (String gl : GLYPHS.split(" ")) {
            font.put(gl.charAt(0), gl.substring(1));
        }
        // Each glyph is 3 pixels wide plus a 1-pixel gap, with no gap after the last: "AB" is 7.
        int tw = text.length() * 4 - 1;
        // A 2-pixel margin is kept on each side. A 40x20 image with 3 characters (tw = 11) gives
        // min(4, 36 / 11, 16 / 5) = 3.
        int scale = Math.min(4, Math.min((img.getWidth() - 4) / tw, (img.getHeight() - 4) / 5));
        if (scale < 1) {
            return false;
        }
        // The weights 3, 6 and 1 add up to 10, so lum runs 0..2550; above 1280 the background is
        // light and gets black ink.
        int lum = back.getRed() * 3 + back.getGreen() * 6 + back.getBlue();
        int ink = lum > 1280 ? 0xFF000000 : 0xFFFFFFFF;
        int x0 = (img.getWidth() - tw * scale) / 2;
        int y0 = (img.getHeight() - 5 * scale) / 2;
        for (int i = 0; i < text.length(); i++) {
            String bits = font.get(text.charAt(i));
            if (bits == null) {
                continue; // spaces and unknown characters stay blank
            }
            for (int b = 0; b < 15; b++) {
                if (bits.charAt(b) == '1') {
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            // Bit b lies in column b % 3 and row b / 3 of the glyph.
                            img.setRGB(x0 + (i * 4 + b % 3) * scale + dx, y0 + (b / 3) * scale + dy, ink);
                        }
                    }
                }
            }
        }
        return true;
    }

    static Color shade(Color c, double f) {
        // The alpha is kept; only the red, green and blue channels scale.
        return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f), c.getAlpha());
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", b)) {
            throw new IOException("no PNG writer");
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- text input helpers

    /** Non-blank lines split on whitespace; '#' followed by a space or at line end starts a comment. */
    static List<String[]> rows(Path txt) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(txt, StandardCharsets.UTF_8)) {
            // A '#' starts a comment only at line start or after whitespace, and only when a space
            // or the line end follows it. A colour such as #FF8000 survives because hex digits
            // follow its '#'.
            String s = line.replaceAll("(^|\\s)#(\\s.*)?$", "").trim();
            if (!s.isEmpty()) {
                rows.add(s.split("\\s+"));
            }
        }
        return rows;
    }

    static int num(String s, String where) throws IOException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IOException(where + ": not a number: " + s);
        }
    }

    /** #RRGGBB, or #AARRGGBB for a see-through colour. */
    static Color colour(String s, String where) throws IOException {
        if (!s.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) {
            throw new IOException(where + ": colour must be #RRGGBB or #AARRGGBB: " + s);
        }
        long v = Long.parseLong(s.substring(1), 16);
        // Six digits get an opaque alpha byte, while eight use their own first byte.
        // Long.parseLong is needed because eight hex digits can exceed the int range.
        return new Color((int) (s.length() == 7 ? v | 0xFF000000L : v), true);
    }

    static void write(Path file, byte[] data) throws IOException {
        // A bare file name has no parent, so no folder is created.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, data);
    }
}
