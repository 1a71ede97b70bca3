/*
 * Reads the program's resources back through its own readers and compares them with the plain
 * sources in tools/. Strings are checked by id, items by record number, the quest table cell by
 * cell, and each PNG and pack frame by width and height. rows() and expand() parse those sources,
 * and distinctGlyphs() checks that digit and arrow strips hold separate, non-blank glyphs. The
 * phone is started once so the program's classes and resources can be read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources read back, through the program's own readers, to what their plain sources in
 * tools/ say: strings by id, items by record, the quest table, and every image at its size.
 */
public class ResourcesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** The source's lines without comments, split on blanks. */
    static List<String[]> rows(String file) throws Exception {
        // Text after '#' is dropped and blank lines skipped. For example, "3 1 0 # rod" gives
        // ["3","1","0"].
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("tools", file), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String text = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (text.length() > 0) {
                rows.add(text.split("\\s+"));
            }
        }
        return rows;
    }

    /** "/i/b{0-1}.png" names /i/b0.png and /i/b1.png. */
    static List<String> expand(String path) {
        List<String> paths = new ArrayList<String>();
        int open = path.indexOf('{');
        if (open < 0) {
            paths.add(path);
            return paths;
        }
        // Only the first brace pair is expanded, with both ends included. "/i/b{0-2}.png" gives
        // b0, b1 and b2.
        String[] range = path.substring(open + 1, path.indexOf('}')).split("-");
        for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
            paths.add(path.substring(0, open) + i + path.substring(path.indexOf('}') + 1));
        }
        return paths;
    }

    @Test
    public void stringsReadBackById() throws Exception {
        int checked = 0;
        for (String line : Files.readAllLines(Paths.get("tools", "strings.txt"), StandardCharsets.UTF_8)) {
            int space = line.indexOf(' ');
            // Only lines starting with a numeric id and a space, and holding no '{', are checked.
            // Everything after the first space must match. For example, "12 Go fishing" requires
            // readString(12) to be "Go fishing".
            if (space > 0 && line.substring(0, space).matches("\\d+") && line.indexOf('{') < 0) {
                assertEquals(line, line.substring(space + 1), GameUtil.readString(Integer.parseInt(line.substring(0, space))));
                checked++;
            }
        }
        // Guards against a source format that matches no line, which would otherwise pass with
        // nothing checked.
        assertEquals(true, checked > 100);
    }

    @Test
    public void itemsReadBackByRecord() throws Exception {
        List<String[]> rows = rows("items.txt");
        // A row's position in items.txt is its record number; its first three columns are
        // category, type and id.
        for (int record = 0; record < rows.size(); record++) {
            Item item = Item.find(record, false);
            String[] row = rows.get(record);
            assertEquals("record " + record, Integer.parseInt(row[0]), item.category);
            assertEquals("record " + record, Integer.parseInt(row[1]), item.type);
            assertEquals("record " + record, Integer.parseInt(row[2]), item.id);
        }
    }

    @Test
    public void questTableReadsBackRowByRow() throws Exception {
        // Fills questData, which is read below.
        PlayerState.initGame();
        List<String[]> rows = rows("quests.txt");
        assertEquals(rows.size(), PlayerState.questData.length);
        for (int q = 0; q < rows.size(); q++) {
            // Only the columns present in the source row are compared, so any extra columns in
            // questData go unchecked.
            for (int column = 0; column < rows.get(q).length; column++) {
                assertEquals("quest " + q, Integer.parseInt(rows.get(q)[column]), PlayerState.questData[q][column]);
            }
        }
    }

    @Test
    public void everyImageDecodesAtItsSize() throws Exception {
        for (String[] row : rows("images.txt")) {
            // Rows that do not name a PNG are skipped; in a PNG row, columns 1 and 2 give the
            // width and height.
            if (!row[0].endsWith(".png")) {
                continue;
            }
            for (String path : expand(row[0])) {
                Image image = Image.createImage(path);
                assertEquals(path, Integer.parseInt(row[1]), image.getWidth());
                assertEquals(path, Integer.parseInt(row[2]), image.getHeight());
            }
        }
        // Each pack frame decodes from the program's own table of offsets.
        String[] packs = Renderable.dataPaths;
        // The table at each index must match the pack at the same index of dataPaths, because one
        // counter selects both.
        short[][] tables = {Renderable.fishFrameOffsets, Renderable.itemFrameOffsets, Renderable.aquaFrameOffsets, Renderable.playFrameOffsets};
        int pack = -1;
        for (String[] row : rows("packs.txt")) {
            if (row[0].equals("pack")) {
                // Each "pack" row moves to the next pack, so packs must appear in the same order
                // as dataPaths.
                pack++;
                assertEquals(packs[pack], row[1]);
            } else if (row[0].equals("frames")) {
                String[] range = row[1].split("-");
                // Using the last element lets a single frame number such as "7" stand as its own
                // range.
                for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++) {
                    Image frame = GameUtil.loadImageFrame(packs[pack], tables[pack], i);
                    assertNotNull(packs[pack] + " frame " + i, frame);
                    assertEquals(packs[pack] + " frame " + i, Integer.parseInt(row[2]), frame.getWidth());
                    assertEquals(packs[pack] + " frame " + i, Integer.parseInt(row[3]), frame.getHeight());
                }
            }
        }
    }

    /** The cells of a strip as the drawing code cuts them: each holds a glyph of its own. */
    static void distinctGlyphs(Image strip, int cells) {
        // Integer division cuts the strip into equal cells; any width left over past the last cell
        // is never read.
        int w = strip.getWidth() / cells, h = strip.getHeight();
        HashSet<String> seen = new HashSet<String>();
        for (int c = 0; c < cells; c++) {
            int[] argb = new int[w * h];
            // A scan length of w with an x offset of c*w copies exactly one cell into argb.
            strip.getRGB(argb, 0, w, c * w, 0, w, h);
            // A cell is blank when every pixel has an alpha of 0.
            assertEquals("cell " + c + " is blank", true, Arrays.stream(argb).anyMatch(p -> p >>> 24 != 0));
            // The set holds each cell's pixels as text, so a cell identical to an earlier one
            // fails the add.
            assertEquals("cell " + c + " repeats another", true, seen.add(Arrays.toString(argb)));
        }
    }

    @Test
    public void digitsAndArrowsCanBeReadAndIconsLeaveTheirCellsGround() throws Exception {
        distinctGlyphs(Image.createImage("/i/small_number.png"), 10);
        distinctGlyphs(Image.createImage("/i/normal_number.png"), 10);
        distinctGlyphs(GameUtil.loadImageFrame(Renderable.dataPaths[3], Renderable.playFrameOffsets, 17), 5);
        int[] centre = new int[1];
        // Reads the single pixel at (12, 12) of item frame 4.
        GameUtil.loadImageFrame(Renderable.dataPaths[1], Renderable.itemFrameOffsets, 4).getRGB(centre, 0, 1, 12, 12, 1, 1);
        // A fully opaque pixel there (alpha 0xFF) would hide whatever is drawn beneath the icon.
        assertFalse("an icon shows the cursor under it", centre[0] >>> 24 == 0xFF);
    }
}
