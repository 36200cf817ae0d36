/*
 * Reads the spec line by line, growing one Node tree per "tree" line; the previous tree is written
 * when the next one starts, and the last one after the loop. "armature" lines are written at once,
 * wherever they appear. Writing a tree first numbers its grid cells depth-first through the shared
 * static cellCount, then paints those cells and serializes the same tree bottom-up into
 * FlatBuffers tables, so the rect strings in the .bin match the squares painted in the .png. The
 * png and the bin bytes are built once per tree and copied under every season path.
 */
import com.google.flatbuffers.FlatBufferBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder art of the built-in landscapes: sprite trees (a .png and a FlatBuffers
 * .bin, FbDob{y,x,name,type,tag,label,parent,category,children,rect,rects,key}, FbRect{x,y,width,height},
 * all strings) where every named child is a solid rectangle of its own colour.
 *
 * Spec (tools/landscape-art.txt): "tree PATH [seasons]" starts a tree (under src/main/assets, or
 * under stubs/server/appdata for the files that the app downloads when PATH starts with "appdata/") (seasons: one copy per season
 * id, PATH/winter ... PATH/naked); each following line is a slash path of names in it. A name
 * "@x" is a symbol (built on request by key), "x*N" a movie clip of N frames, a name with children a
 * container and any other name an image; "name=X,Y" places it. "armature PATH SKELETON NAME..."
 * writes a DragonBones skeleton .bin (FbArmature{name, armatures}) as the stand-in reads it. Run:
 *   javac -cp flatbuffers.jar -d /tmp/art tools/LandscapeArt.java
 *   java -cp flatbuffers.jar:/tmp/art LandscapeArt tools/landscape-art.txt src/main
 */
public class LandscapeArt {
    static final String[] SEASONS = {"winter", "spring", "summer", "autumn", "naked"};
    static final int CELL = 4;

    /**
     * One name in a tree path; children are keyed by name in spec order, and cells holds the grid
     * cells that assign numbered for it: one for an image, one per frame for a movie clip, none
     * otherwise.
     */
    static class Node {
        String name;
        boolean symbol;
        int frames;
        boolean root;
        /**
         * Coordinates keep the spec's text and go into the .bin as strings, unparsed; without
         * "=X,Y" both stay "0".
         */
        String x = "0", y = "0";
        final Map<String, Node> children = new LinkedHashMap<>();
        final List<Integer> cells = new ArrayList<>();

        Node(String spec) {
            String s = spec;
            int eq = s.indexOf('=');
            if (eq != -1) {
                String[] xy = s.substring(eq + 1).split(",");
                x = xy[0];
                y = xy[1];
                s = s.substring(0, eq);
            }
            if (s.startsWith("@")) {
                symbol = true;
                s = s.substring(1);
            }
            int star = s.indexOf('*');
            if (star != -1) {
                frames = Integer.parseInt(s.substring(star + 1));
                s = s.substring(0, star);
            }
            name = s;
        }

        /**
         * A frame count wins over children. The root counts as a container even with no children,
         * so it never gets an image cell.
         */
        String type() {
            if (frames > 0) return "movieClip";
            return children.isEmpty() && !root ? "image" : "container";
        }
    }

    /**
     * args[0] is the spec file and args[1] the main folder that both asset paths and appdata paths
     * resolve against.
     */
    public static void main(String[] args) throws Exception {
        File main = new File(args[1]);
        String path = null;
        boolean seasons = false;
        Node root = null;
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            line = line.trim();
            // A path line before the first "tree" line finds root null and throws.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("armature ")) {
                armature(main, line.split("\\s+"));
                continue;
            }
            if (line.startsWith("tree ")) {
                // A tree's lines run until the next "tree" line, so only then is it complete and
                // can be written.
                if (root != null) write(main, path, seasons, root);
                String[] parts = line.split("\\s+");
                path = parts[1];
                seasons = parts.length > 2 && parts[2].equals("seasons");
                // The root takes the last segment of PATH as its name: "landscape/village" gives
                // "village".
                root = new Node(path.substring(path.lastIndexOf('/') + 1));
                root.root = true;
                continue;
            }
            Node node = root;
            for (String spec : line.split("/")) {
                Node child = new Node(spec);
                Node known = node.children.get(child.name);
                // Nodes are matched by bare name, so "a/b" then "a/c" share one "a". The first
                // spec of a name wins: a later "=X,Y", "@" or "*N" on an existing name is dropped
                // with the new node.
                if (known == null) node.children.put(child.name, known = child);
                node = known;
            }
        }
        // Writes the last tree, which no following "tree" line flushed.
        if (root != null) write(main, path, seasons, root);
    }

    /** Where a spec path lies: the app's assets, or the stand-in server's app data. */
    static File file(File main, String path) {
        // With main "src/main", "appdata/x" resolves to src/main/../../stubs/server/appdata/x,
        // that is stubs/server/appdata/x beside src. Any other path goes to src/main/assets/PATH.
        return path.startsWith("appdata/") ? new File(main, "../../stubs/server/" + path) : new File(main, "assets/" + path);
    }

    /**
     * args is the split spec line: args[1] is PATH, args[2] the skeleton name and args[3..] the
     * armature names, so "armature a/b Sk one two" writes a/b.bin with name "Sk" and armatures
     * ["one", "two"]. All strings and the vector are built before startTable, because FlatBuffers
     * allows no nested object while a table is open.
     */
    static void armature(File out, String[] args) throws Exception {
        FlatBufferBuilder b = new FlatBufferBuilder(256);
        int[] names = new int[args.length - 3];
        for (int i = 3; i < args.length; i++) names[i - 3] = b.createString(args[i]);
        int vec = b.createVectorOfTables(names);
        int name = b.createString(args[2]);
        b.startTable(2);
        b.addOffset(0, name, 0);
        b.addOffset(1, vec, 0);
        b.finish(b.endTable());
        File file = file(out, args[1] + ".bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.sizedByteArray());
    }

    /**
     * Next free grid cell. It is shared by assign and reset by write before each tree, so
     * numbering starts at 0 for every tree.
     */
    static int cellCount;

    /**
     * Numbers cells in pre-order, spec order. An image gets one cell and a movie clip one per
     * frame; its children, if any, are numbered after them.
     */
    static void assign(Node n) {
        if (n.type().equals("image")) n.cells.add(cellCount++);
        for (int i = 0; i < n.frames; i++) n.cells.add(cellCount++);
        for (Node c : n.children.values()) assign(c);
    }

    static void paint(Graphics2D g, Node n, int columns) {
        for (int cell : n.cells) {
            // The hue comes from the name's hash (>>> 8 keeps it non-negative, % 360 picks a
            // degree), so all cells of a node, and all nodes of one name, share a colour.
            g.setColor(Color.getHSBColor(((n.name.hashCode() >>> 8) % 360) / 360f, 0.5f, 0.85f));
            // Cell n sits at column n % columns and row n / columns, CELL pixels each: with 16
            // columns, cell 17 fills the 4 by 4 square at (4, 4).
            g.fillRect((cell % columns) * CELL, (cell / columns) * CELL, CELL, CELL);
        }
        for (Node c : n.children.values()) paint(g, c, columns);
    }

    static void write(File out, String path, boolean seasons, Node root) throws Exception {
        cellCount = 0;
        assign(root);
        int columns = 16;
        // Rounds up and keeps at least one row, since BufferedImage cannot have a height of zero:
        // 20 cells give 2 rows, a 64 by 8 image.
        int rows = Math.max(1, (cellCount + columns - 1) / columns);
        BufferedImage img = new BufferedImage(columns * CELL, rows * CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        paint(g, root, columns);
        g.dispose();
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        // The tree is serialized once; the buffer's remaining bytes are copied out and written
        // unchanged for every season.
        b.finish(dob(b, root, columns));
        ByteBuffer bb = b.dataBuffer();
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        // A single null entry runs the loop once with PATH itself; with seasons, the same art is
        // written once per season id.
        String[] names = seasons ? SEASONS : new String[]{null};
        for (String season : names) {
            File base = file(out, season == null ? path : path + "/" + season);
            base.getParentFile().mkdirs();
            ImageIO.write(img, "png", new File(base.getPath() + ".png"));
            Files.write(new File(base.getPath() + ".bin").toPath(), bytes);
        }
    }

    /**
     * Gives the pixel rectangle of one grid cell as four strings, made before startTable as
     * FlatBuffers requires: cell 17 gives x "4", y "4", width "4" and height "4".
     */
    static int rect(FlatBufferBuilder b, int cell, int columns) {
        int x = b.createString("" + (cell % columns) * CELL), y = b.createString("" + (cell / columns) * CELL);
        int w = b.createString("" + CELL), h = b.createString("" + CELL);
        b.startTable(4);
        b.addOffset(0, x, 0);
        b.addOffset(1, y, 0);
        b.addOffset(2, w, 0);
        b.addOffset(3, h, 0);
        return b.endTable();
    }

    /**
     * Adds the offsets last to first because FlatBuffers builds a vector from its end, so the
     * vector reads in the array's order.
     */
    static int vector(FlatBufferBuilder b, int[] offsets) {
        b.startVector(4, offsets.length, 4);
        for (int i = offsets.length - 1; i >= 0; i--) b.addOffset(offsets[i]);
        return b.endVector();
    }

    /**
     * Serializes the children first (post-order), since no table can be started while another is
     * open, and the parent refers only to finished children.
     */
    static int dob(FlatBufferBuilder b, Node n, int columns) {
        int[] kids = new int[n.children.size()];
        int k = 0;
        for (Node c : n.children.values()) kids[k++] = dob(b, c, columns);
        int childVec = kids.length > 0 ? vector(b, kids) : 0;
        int rect = 0, rects = 0;
        // Only a node with one cell and no frames, that is an image, gets a single rect. A movie
        // clip gets a rects vector with one entry per frame in cell order, and a container gets
        // neither.
        if (n.frames == 0 && n.cells.size() == 1) rect = rect(b, n.cells.get(0), columns);
        if (n.frames > 0) {
            int[] rs = new int[n.cells.size()];
            for (int i = 0; i < rs.length; i++) rs[i] = rect(b, n.cells.get(i), columns);
            rects = vector(b, rs);
        }
        int name = b.createString(n.name), type = b.createString(n.type());
        int x = b.createString(n.x), y = b.createString(n.y);
        // A symbol is marked by the string "true" in field 6; other nodes leave that field out.
        int parent = n.symbol ? b.createString("true") : 0;
        // Twelve slots are reserved for the FbDob fields. Slots 4, 5, 7 and 11 are never written,
        // and absent children, rect and rects are skipped through their zero offsets.
        b.startTable(12);
        b.addOffset(0, y, 0);
        b.addOffset(1, x, 0);
        b.addOffset(2, name, 0);
        b.addOffset(3, type, 0);
        if (parent != 0) b.addOffset(6, parent, 0);
        if (childVec != 0) b.addOffset(8, childVec, 0);
        if (rect != 0) b.addOffset(9, rect, 0);
        if (rects != 0) b.addOffset(10, rects, 0);
        return b.endTable();
    }
}
