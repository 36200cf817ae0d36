/*
 * Reads the spec into a list of square region names, with frame sheets expanded, and a list of
 * area lines. It then builds one atlas per density: the squares fill a 16-column grid row by row,
 * at a cell size scaled from 16, and the areas stack down the left edge below them. Each square
 * and area gets an FbAtlasRegion table whose strings match the painted pixels. The region tables
 * go into one vector in field 3 of the root table, and the png and bin are written side by side
 * under args[1].
 */
import com.google.flatbuffers.FlatBufferBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder UI atlas that yo.host.DpiUiLayer loads, one per density bucket:
 * res/raw/{l,m,h,xh,xxh}dpi_ui_png.png and _ui_bin.bin. The .bin is an FbAtlas (regions at
 * field 3), each region FbAtlasRegion{x, y, name, width, height} as strings; every named region
 * is a solid square of its own colour, 16 dp a side. Spec (tools/ui-atlas.txt): a region name a
 * line; "name*N" is a sheet of N frames name0000..name(N-1); "name@WxH" is an empty (transparent) area
 * W cells wide and H cells high below the squares, such as the "reserved" area where FontManager
 * packs the glyphs it draws. With a third argument NAME it writes
 * one mdpi atlas NAME.png/NAME.bin instead (an asset atlas such as "tutorial"). Run:
 *   javac -cp flatbuffers.jar -d /tmp/art tools/UiAtlasArt.java
 *   java -cp flatbuffers.jar:/tmp/art UiAtlasArt tools/ui-atlas.txt src/main/res/raw
 *   java -cp flatbuffers.jar:/tmp/art UiAtlasArt tools/tutorial-atlas.txt src/main/assets tutorial
 */
public class UiAtlasArt {
    static final String[] DPI = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
    static final float[] SCALE = {0.75f, 1f, 1.5f, 2f, 3f};
    static final int COLUMNS = 16;

    public static void main(String[] args) throws Exception {
        List<String> names = new ArrayList<>();
        List<String> areas = new ArrayList<>();
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A line with "@" is an area even if it also holds "*", since this test runs first.
            if (line.indexOf('@') != -1) {
                areas.add(line);
                continue;
            }
            int star = line.indexOf('*');
            if (star == -1) {
                names.add(line);
                continue;
            }
            String base = line.substring(0, star);
            int frames = Integer.parseInt(line.substring(star + 1));
            // "walk*3" gives walk0000, walk0001 and walk0002: four digits, counting from zero.
            for (int i = 0; i < frames; i++) names.add(base + String.format("%04d", i));
        }
        File out = new File(args[1]);
        out.mkdirs();
        String single = args.length > 2 ? args[2] : null;
        // Without NAME, all five densities are written; with NAME, only index 1, mdpi at scale 1.
        for (int d = single == null ? 0 : 1; d < (single == null ? DPI.length : 2); d++) {
            // 16 scaled and rounded gives 12, 16, 24, 32 and 48 pixels from ldpi to xxhdpi.
            int cell = Math.round(16 * SCALE[d]);
            // Rounds up: 20 names make 2 rows.
            int rows = (names.size() + COLUMNS - 1) / COLUMNS;
            int areaRows = 0;
            // Each area adds H rows. The size is read after the first "x" in the line, so an area
            // name must not contain "x" or the parse fails.
            for (String area : areas) areaRows += Integer.parseInt(area.substring(area.indexOf('x') + 1));
            // The image is 16 cells wide and tall enough for the squares plus the areas; with no
            // names and no areas its height is zero and BufferedImage throws. A new ARGB image
            // starts transparent, which leaves the areas empty.
            BufferedImage img = new BufferedImage(COLUMNS * cell, (rows + areaRows) * cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            FlatBufferBuilder b = new FlatBufferBuilder(4096);
            int[] regions = new int[names.size() + areas.size()];
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                // Square i sits at column i % 16 and row i / 16: at mdpi, name 17 is the square at
                // (16, 16).
                int x = (i % COLUMNS) * cell, y = (i / COLUMNS) * cell;
                // The hue comes from the name's hash made non-negative and taken modulo 360, so
                // equal names get equal colours.
                g.setColor(Color.getHSBColor(((name.hashCode() >>> 8) % 360) / 360f, 0.5f, 0.85f));
                g.fillRect(x, y, cell, cell);
                // The strings are created before startTable because FlatBuffers allows no nested
                // object while a table is open. Fields 0 to 4 take x, y, name, width and height,
                // and the last two of the seven slots stay empty.
                int sx = b.createString("" + x), sy = b.createString("" + y), sn = b.createString(name);
                int sw = b.createString("" + cell), sh = b.createString("" + cell);
                b.startTable(7);
                b.addOffset(0, sx, 0);
                b.addOffset(1, sy, 0);
                b.addOffset(2, sn, 0);
                b.addOffset(3, sw, 0);
                b.addOffset(4, sh, 0);
                regions[i] = b.endTable();
            }
            // Areas start just below the last row of squares, at x 0, and stack downward:
            // "reserved@16x4" at mdpi, after 2 rows of squares, takes y 32 and is 256 wide and 64
            // high.
            int areaY = rows * cell;
            for (int i = 0; i < areas.size(); i++) {
                String area = areas.get(i);
                int at = area.indexOf('@'), by = area.indexOf('x');
                int w = Integer.parseInt(area.substring(at + 1, by)) * cell, h = Integer.parseInt(area.substring(by + 1)) * cell;
                int sx = b.createString("0"), sy = b.createString("" + areaY), sn = b.createString(area.substring(0, at));
                int sw = b.createString("" + w), sh = b.createString("" + h);
                b.startTable(7);
                b.addOffset(0, sx, 0);
                b.addOffset(1, sy, 0);
                b.addOffset(2, sn, 0);
                b.addOffset(3, sw, 0);
                b.addOffset(4, sh, 0);
                regions[names.size() + i] = b.endTable();
                areaY += h;
            }
            g.dispose();
            // Offsets are added last to first because a FlatBuffers vector is built from its end.
            // The vector then lists the squares in spec order, then the areas.
            b.startVector(4, regions.length, 4);
            for (int i = regions.length - 1; i >= 0; i--) b.addOffset(regions[i]);
            int vec = b.endVector();
            // The root reserves four slots and sets only slot 3, the regions.
            b.startTable(4);
            b.addOffset(3, vec, 0);
            b.finish(b.endTable());
            String png = single == null ? DPI[d] + "_ui_png.png" : single + ".png";
            String bin = single == null ? DPI[d] + "_ui_bin.bin" : single + ".bin";
            ImageIO.write(img, "png", new File(out, png));
            Files.write(new File(out, bin).toPath(), b.sizedByteArray());
        }
    }
}
