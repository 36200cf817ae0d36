/*
 * Reads a tree node from a FlatBuffers buffer. A node holds string fields such as name, type, x,
 * y, key, parent and category, one nested rect table, a vector of rect tables and a vector of
 * child nodes of the same type, so a whole tree is walked by repeated child calls over one buffer.
 * parse or parseInto resolves the root node, and every later accessor reads from the buffer when
 * it is called. The get-prefixed methods at the end forward to the slot readers, with getPivotXRaw
 * and getPivotYRaw returning the tag and label slots.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FbDob extends Table {
    public static FbDob parse(ByteBuffer _bb) {
        FbDob dob = new FbDob();
        return parseInto(_bb, dob);
    }

    public FbDob __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public void __init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        bb = _bb;
    }
    /**
     * Allocates a new FbDob on every call. Loops over many children can pass a reused object to
     * child(FbDob, int) instead.
     */
    public FbDob child(int j) {
        return child(new FbDob(), j);
    }
    public int childCount() {
        int o = __offset(20);
        return o != 0 ? __vector_len(o) : 0;
    }
    public String tag() {
        int o = __offset(12);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String label() {
        int o = __offset(14);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public FbRect rect() {
        return rect(new FbRect());
    }
    public String category() {
        int o = __offset(18);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String parent() {
        int o = __offset(16);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String name() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String type() {
        int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String x() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String y() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public static FbDob parseInto(ByteBuffer _bb, FbDob obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // Resolves the root the same way as FbAtlas: little-endian order, then the stored root
        // offset plus the current position gives the node's table.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }
    public int rectCount() {
        int o = __offset(24);
        return o != 0 ? __vector_len(o) : 0;
    }
    public FbDob child(FbDob obj, int j) {
        int o = __offset(20);
        // Children are a vector of 4-byte offsets, so child j is found at vector start plus j*4
        // and then dereferenced. An absent slot 20 gives null here and 0 from childCount.
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }
    public FbRect rect(FbRect obj) {
        int o = __offset(22);
        // The single rect is an offset field rather than a vector, so it is dereferenced directly
        // from the field position o + bb_pos.
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }
    public FbRect rects(int j) {
        return rects(new FbRect(), j);
    }
    public FbRect rects(FbRect obj, int j) {
        int o = __offset(24);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }
    public String key() {
        int o = __offset(26);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getChildCount() { return childCount(); }
    public FbDob getChild(int j) { return child(j); }
    public int getRectCount() { return rectCount(); }
    public FbRect getRect() { return rect(); }
    public FbRect getRectAt(int j) { return rects(j); }
    public String getPivotXRaw() { return tag(); }
    public String getPivotYRaw() { return label(); }
    public String getKey() { return key(); }
    public String getCategory() { return category(); }
    public String getParent() { return parent(); }
}
