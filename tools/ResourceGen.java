import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every file under src/main/resources from the plain sources in tools/.
 * Run from the repository root: java tools/ResourceGen.java
 *
 * strings.txt  -> /t/&lt;LANG&gt;txt&lt;block&gt;.t  (string tables, same text in each language)
 * (built in)   -> /f/L.png, /f/S.png         (font sheets drawn with a JDK font)
 * images.txt   -> single placeholder PNGs   (blank boxes of the sizes the code draws, or
 *                                            glyphs such as digits drawn with a JDK font)
 * packs.txt    -> /i/*.dat image packs       (one PNG per frame at the table's offsets)
 * music.txt    -> /s/&lt;name&gt;.mid             (one-note MIDI files)
 * quests.txt, items.txt, shop_sell.txt, spots.txt -> the .dat data files
 */
public class ResourceGen {
    static final Path OUT = Paths.get("src/main/resources");
    static final Path SRC = Paths.get("tools");
    static final String[] LANGS = {"EN", "DE", "FR", "ES", "IT", "PT"};
    static final int[] BLOCKS = {82, 121, 246, 336, 438, 737, 797, 840, 1000};
    /** The .dat files start with 7 bytes the readers skip. */
    static final byte[] DAT_HEADER = "FEFISH1".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws Exception {
        strings();
        fonts();
        if (has("images.txt")) images();
        if (has("packs.txt")) packs();
        if (has("music.txt")) music();
        if (has("quests.txt")) quests();
        if (has("items.txt")) items();
        if (has("shop_sell.txt")) shopSell();
        if (has("spots.txt")) spots();
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- helpers

    static boolean has(String file) {
        return Files.exists(SRC.resolve(file));
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(SRC.resolve(file), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String t = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (t.isEmpty()) continue;
            out.add(t.split("\\s+"));
        }
        return out;
    }

    static void write(String path, byte[] data) throws IOException {
        Path p = OUT.resolve(path.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static int[] ints(String[] r, int from) {
        int[] v = new int[r.length - from];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(r[from + i]);
        return v;
    }

    // ---------------------------------------------------------------- strings

    static void strings() throws IOException {
        String[] text = new String[BLOCKS[BLOCKS.length - 1]];
        for (String line : Files.readAllLines(SRC.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String key = line.substring(0, sp), val = line.substring(sp + 1);
            int dash = key.indexOf('-');
            int lo = Integer.parseInt(dash < 0 ? key : key.substring(0, dash));
            int hi = dash < 0 ? lo : Integer.parseInt(key.substring(dash + 1));
            for (int id = lo; id <= hi; id++) {
                if (text[id] != null) throw new IllegalStateException("string " + id + " twice");
                text[id] = val.replace("{i}", "" + (id - lo)).replace("{n}", "" + (id - lo + 1)).replace("{sp}", " ");
            }
        }
        for (int b = 0, lo = 0; b < BLOCKS.length; lo = BLOCKS[b++]) {
            int n = BLOCKS[b] - lo;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] off = new int[n + 1];
            int base = 2 + 2 * (n + 1);
            for (int i = 0; i < n; i++) {
                off[i] = base + body.size();
                String s = text[lo + i] != null ? text[lo + i] : "#" + (lo + i);
                body.write(s.getBytes(StandardCharsets.UTF_8));
            }
            off[n] = base + body.size();
            if (off[n] > 0xFFFF) throw new IllegalStateException("block " + b + " too long");
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(n & 0xFF);
            f.write(n >> 8);
            for (int o : off) {
                f.write(o & 0xFF);
                f.write(o >> 8);
            }
            body.writeTo(f);
            for (String lang : LANGS) write("/t/" + lang + "txt" + b + ".t", f.toByteArray());
        }
    }

    // ---------------------------------------------------------------- font sheets

    /** Rows of 32 codes in the order TextLayout.selectGlyph maps them. */
    static final int[] ROW_START = {0x20, 0x40, 0x60, 0xA0, 0xC0, 0xE0, 0x20A0};

    static void fonts() throws IOException {
        fontSheet("/f/L.png", 8, 12, new Font("DejaVu Sans Mono", Font.BOLD, 11), true);
        fontSheet("/f/S.png", 5, 10, new Font("DejaVu Sans Mono", Font.PLAIN, 9), false);
    }

    /** White glyphs on a transparent sheet, with a black outline (large) or shadow (small). */
    static void fontSheet(String path, int cw, int ch, Font font, boolean outline) throws IOException {
        int w = cw * 32, h = ch * ROW_START.length;
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mask.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int ascent = g.getFontMetrics().getAscent();
        int gw = outline ? cw - 2 : cw, gh = ch - (outline ? 2 : 1);
        for (int r = 0; r < ROW_START.length; r++)
            for (int c = 0; c < 32; c++) {
                char code = (char) (ROW_START[r] + c);
                if (!font.canDisplay(code) || Character.isISOControl(code)) continue;
                String s = String.valueOf(code);
                int adv = g.getFontMetrics().stringWidth(s);
                g.setClip(c * cw + (outline ? 1 : 0), r * ch + (outline ? 1 : 0), gw, gh);
                int x = c * cw + (outline ? 1 : 0) + Math.max(0, (gw - adv) / 2);
                int y = r * ch + (outline ? 1 : 0) + Math.min(ascent, gh - 2);
                g.drawString(s, x, y);
            }
        g.dispose();
        // 0 transparent, 1 white glyph, 2 black edge
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if ((mask.getRGB(x, y) >>> 24) > 0) { px[y * w + x] = 1; continue; }
                boolean edge = false;
                for (int dy = -1; dy <= (outline ? 1 : 0) && !edge; dy++)
                    for (int dx = -1; dx <= (outline ? 1 : 0) && !edge; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        if (xx / cw != x / cw || yy / ch != y / ch) continue;
                        edge = (mask.getRGB(xx, yy) >>> 24) > 0;
                    }
                if (edge) px[y * w + x] = 2;
            }
        write(path, png(w, h, new int[] {0x000000, 0xFFFFFF, 0x101010}, 1, px, 0));
    }

    // ---------------------------------------------------------------- PNG writer

    /**
     * An indexed PNG. The first `transparent` palette entries are fully transparent (tRNS).
     * With exactLength > 0 a private "fePd" chunk pads the file to exactly that many bytes.
     */
    static byte[] png(int w, int h, int[] palette, int transparent, byte[] px, int exactLength) throws IOException {
        int depth = palette.length <= 2 ? 1 : palette.length <= 4 ? 2 : palette.length <= 16 ? 4 : 8;
        int rowBytes = (w * depth + 7) / 8;
        byte[] raw = new byte[(rowBytes + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = px[y * w + x] & 0xFF;
                int bit = x * depth;
                raw[y * (rowBytes + 1) + 1 + bit / 8] |= v << (8 - depth - bit % 8);
            }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ih = new DataOutputStream(ihdr);
        ih.writeInt(w);
        ih.writeInt(h);
        ih.write(new byte[] {(byte) depth, 3, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        byte[] pl = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            pl[3 * i] = (byte) (palette[i] >> 16);
            pl[3 * i + 1] = (byte) (palette[i] >> 8);
            pl[3 * i + 2] = (byte) palette[i];
        }
        chunk(o, "PLTE", pl);
        if (transparent > 0) chunk(o, "tRNS", new byte[transparent]);
        chunk(o, "IDAT", z.toByteArray());
        if (exactLength > 0) {
            int pad = exactLength - o.size() - 12 - 12;
            if (pad < 0) throw new IllegalStateException("PNG " + w + "x" + h + " needs " + (o.size() + 24) + " > " + exactLength + " bytes");
            chunk(o, "fePd", new byte[pad]);
        }
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** Palette colours the recolouring code swaps (Renderable.gradientColors[1], GameCanvas.stageColors[1]). */
    static int[] extraColours(String name) {
        if (name.equals("grad")) return new int[] {0x0834B6, 0x2249C8, 0x5271E1, 0x6A83EA};
        if (name.equals("stage")) return new int[] {0x8CA1F1, 0x395FE2, 0x4E6EE9, 0x2C55DC, 0x5E7CE8, 0x476AE1, 0x4B6DDE};
        return new int[0];
    }

    /**
     * A blank placeholder: one fill colour with a darker one-pixel frame around each cell of a
     * cols x rows grid, so strips and stacked frames show their cells. "clear" leaves the ground
     * transparent inside the frames; "text=..." draws instead one character a cell (see glyphs).
     */
    static byte[] placeholder(String key, int w, int h, int cols, int rows, String pal, int exact, String opt) throws IOException {
        int hash = key.hashCode();
        int fill = 0x808080 | ((hash & 0x3F3F3F));
        int[] extra = extraColours(pal);
        int[] palette = new int[2 + extra.length];
        palette[0] = extra.length > 0 ? extra[0] : fill;
        palette[1] = (palette[0] >> 1) & 0x7F7F7F;
        System.arraycopy(extra, 0, palette, 2, extra.length);
        byte[] px = new byte[w * h];
        int cw = Math.max(1, w / cols), ch = Math.max(1, h / rows);
        if (opt.startsWith("text=")) {
            glyphs(px, w, h, cw, ch, opt.substring(5));
            return png(w, h, new int[] {0, 0xFFFFFF, 0x202020}, 1, px, exact);
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int cx = x % cw, cy = y % ch;
                if (cx == 0 || cy == 0 || cx == cw - 1 || cy == ch - 1) px[y * w + x] = 1;
            }
        return png(w, h, palette, opt.equals("clear") ? 1 : 0, px, exact);
    }

    /**
     * One character of text a cell, in cell order, as large as the cells allow: white (1) with a
     * dark shadow (2) below and right of it, on a transparent ground (0).
     */
    static void glyphs(byte[] px, int w, int h, int cw, int ch, String text) {
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mask.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Font font = null;
        for (int size = 4 * ch; font == null; size--) {
            font = new Font("DejaVu Sans", Font.PLAIN, size);
            for (char c : text.toCharArray()) {
                Rectangle b = font.createGlyphVector(g.getFontRenderContext(), String.valueOf(c)).getPixelBounds(null, 0, 0);
                if (b.width > cw - 1 || b.height > ch - 1) font = null;
                if (font == null) break;
            }
        }
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            Rectangle b = font.createGlyphVector(g.getFontRenderContext(), c).getPixelBounds(null, 0, 0);
            g.drawString(c, i % (w / cw) * cw + (cw - 1 - b.width) / 2 - b.x, i / (w / cw) * ch + (ch - 1 - b.height) / 2 - b.y);
        }
        g.dispose();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if ((mask.getRGB(x, y) >>> 24) > 0) px[y * w + x] = 1;
                else if (x % cw > 0 && (mask.getRGB(x - 1, y) >>> 24) > 0 || y % ch > 0 && (mask.getRGB(x, y - 1) >>> 24) > 0) px[y * w + x] = 2;
            }
    }

    // ---------------------------------------------------------------- single images

    /**
     * images.txt: PATH W H [COLSxROWS] [len=N] [pal=NAME] [clear | text=CHARS]; "PATH{a-b}" names a
     * numbered set.
     */
    static void images() throws IOException {
        for (String[] r : rows("images.txt")) {
            String path = r[0];
            int w = Integer.parseInt(r[1]), h = Integer.parseInt(r[2]);
            int cols = 1, rowsN = 1, len = 0;
            String pal = "", opt = "";
            for (int i = 3; i < r.length; i++) {
                if (r[i].startsWith("len=")) len = Integer.parseInt(r[i].substring(4));
                else if (r[i].startsWith("pal=")) pal = r[i].substring(4);
                else if (r[i].equals("clear") || r[i].startsWith("text=")) opt = r[i];
                else {
                    String[] g = r[i].split("x");
                    cols = Integer.parseInt(g[0]);
                    rowsN = Integer.parseInt(g[1]);
                }
            }
            int a = path.indexOf('{');
            if (a < 0) {
                write(path, placeholder(path, w, h, cols, rowsN, pal, len, opt));
                continue;
            }
            int b = path.indexOf('}');
            String[] range = path.substring(a + 1, b).split("-");
            for (int n = Integer.parseInt(range[0]); n <= Integer.parseInt(range[1]); n++) {
                String p = path.substring(0, a) + n + path.substring(b + 1);
                write(p, placeholder(p, w, h, cols, rowsN, pal, len, opt));
            }
        }
    }

    // ---------------------------------------------------------------- image packs

    /**
     * packs.txt: "pack PATH" starts a pack, "table N N N ..." gives its offset table (copied from
     * Renderable), "frames A-B W H [COLSxROWS] [clear | text=CHARS]" gives the size of frames A..B.
     */
    static void packs() throws IOException {
        List<String[]> all = rows("packs.txt");
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i)[0].equals("pack")) continue;
            String path = all.get(i)[1];
            List<Integer> table = new ArrayList<>();
            int[][] size = null;
            String[] opts = null;
            int j = i + 1;
            for (; j < all.size() && !all.get(j)[0].equals("pack"); j++) {
                String[] r = all.get(j);
                if (r[0].equals("table")) for (int v : ints(r, 1)) table.add(v);
            }
            size = new int[table.size() - 1][];
            opts = new String[size.length];
            for (int k = i + 1; k < j; k++) {
                String[] r = all.get(k);
                if (!r[0].equals("frames")) continue;
                String[] ab = r[1].split("-");
                int lo = Integer.parseInt(ab[0]), hi = Integer.parseInt(ab[ab.length - 1]);
                int cols = 1, rowsN = 1;
                String opt = "";
                for (int k2 = 4; k2 < r.length; k2++) {
                    if (r[k2].equals("clear") || r[k2].startsWith("text=")) {
                        opt = r[k2];
                        continue;
                    }
                    String[] g = r[k2].split("x");
                    cols = Integer.parseInt(g[0]);
                    rowsN = Integer.parseInt(g[1]);
                }
                for (int f = lo; f <= hi; f++) {
                    size[f] = new int[] {Integer.parseInt(r[2]), Integer.parseInt(r[3]), cols, rowsN};
                    opts[f] = opt;
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int f = 0; f < size.length; f++) {
                int len = table.get(f + 1) - table.get(f);
                if (len > 6000) throw new IllegalStateException(path + " frame " + f + " is " + len + " bytes");
                int[] s = size[f] != null ? size[f] : new int[] {16, 16, 1, 1};
                o.write(placeholder(path + f, s[0], s[1], s[2], s[3], "", len, opts[f] != null ? opts[f] : ""));
            }
            write(path, o.toByteArray());
        }
    }

    // ---------------------------------------------------------------- music

    /** music.txt: one track name a line; each gets a one-note type-0 MIDI file. */
    static void music() throws IOException {
        for (String[] r : rows("music.txt")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            byte[] track = {
                0, (byte) 0xC0, 0,                 // program 0
                0, (byte) 0x90, 60, 64,            // note on C4
                96, (byte) 0x80, 60, 0,            // note off after one beat
                0, (byte) 0xFF, 0x2F, 0};          // end of track
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
            write("/s/" + r[0] + ".mid", o.toByteArray());
        }
    }

    // ---------------------------------------------------------------- data files

    static DataOutputStream dat(ByteArrayOutputStream o) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.write(DAT_HEADER);
        return d;
    }

    /** quests.txt: one row of ints per quest; written as rows, cols, then the ints. */
    static void quests() throws IOException {
        List<String[]> r = rows("quests.txt");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = dat(o);
        int cols = r.get(0).length;
        d.writeInt(r.size());
        d.writeInt(cols);
        for (String[] row : r) {
            if (row.length != cols) throw new IllegalStateException("quest row length " + String.join(" ", row));
            for (int v : ints(row, 0)) d.writeInt(v);
        }
        write("/quest.dat", o.toByteArray());
    }

    /**
     * items.txt: "CATEGORY TYPE ID LISTFLAGS BODY..." in record order (the code reads some
     * records by their index). Each record is blockLen, category, type, id, listFlags, body,
     * where blockLen = 4 + body ints.
     */
    static void items() throws IOException {
        List<String[]> r = rows("items.txt");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = dat(o);
        d.writeInt(r.size());
        for (String[] row : r) {
            int[] v = ints(row, 0);
            d.writeInt(v.length);
            for (int x : v) d.writeInt(x);
        }
        write("/fishing_data.dat", o.toByteArray());
    }

    /**
     * shop_sell.txt: "dims D1 D2 D3 RECLEN", then D1*D2*D3 rows of RECLEN ints, written as
     * recLen, d1, d2, d3 and the rows.
     */
    static void shopSell() throws IOException {
        List<String[]> r = rows("shop_sell.txt");
        int[] dims = ints(r.get(0), 1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = dat(o);
        d.writeInt(dims[3]);
        d.writeInt(dims[0]);
        d.writeInt(dims[1]);
        d.writeInt(dims[2]);
        if (r.size() - 1 != dims[0] * dims[1] * dims[2]) throw new IllegalStateException("shop_sell rows");
        for (int i = 1; i < r.size(); i++) {
            int[] v = ints(r.get(i), 0);
            if (v.length != dims[3]) throw new IllegalStateException("shop_sell row " + i);
            for (int x : v) d.writeInt(x);
        }
        write("/shop_sell_data.dat", o.toByteArray());
    }

    /**
     * spots.txt: "spot S MINHIT", then "row B B B ..." lines (first table) and "pair B B ..."
     * lines (second table), "xN" after the keyword repeating the line; each table is written as a
     * count byte, then rows of a length byte and the bytes.
     */
    static void spots() throws IOException {
        List<String[]> all = rows("spots.txt");
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i)[0].equals("spot")) continue;
            int s = Integer.parseInt(all.get(i)[1]);
            List<int[]> t1 = new ArrayList<>(), t2 = new ArrayList<>();
            int j = i + 1;
            for (; j < all.size() && !all.get(j)[0].equals("spot"); j++) {
                String[] r = all.get(j);
                int times = 1, from = 1;
                if (r.length > 1 && r[1].startsWith("x")) {
                    times = Integer.parseInt(r[1].substring(1));
                    from = 2;
                }
                for (int k = 0; k < times; k++) (r[0].equals("row") ? t1 : t2).add(ints(r, from));
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = dat(o);
            d.writeInt(Integer.parseInt(all.get(i)[2]));
            for (List<int[]> t : List.of(t1, t2)) {
                d.writeByte(t.size());
                for (int[] row : t) {
                    d.writeByte(row.length);
                    for (int b : row) d.writeByte(b);
                }
            }
            write("/fishing_spot_" + s + ".dat", o.toByteArray());
        }
    }
}
