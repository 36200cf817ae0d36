/*
 * Reads an atlas stored as a FlatBuffers table from a byte buffer. parse or parseInto finds the
 * root table, and regions and regionsCount read the vector of region tables kept in vtable slot
 * 10.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FbAtlas extends Table {
    public static FbAtlas parse(ByteBuffer _bb) {
        FbAtlas atlas = new FbAtlas();
        return parseInto(_bb, atlas);
    }

    public FbAtlas __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public void __init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        bb = _bb;
    }

    public static FbAtlas parseInto(ByteBuffer _bb, FbAtlas obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The buffer is set to little-endian, then the root offset stored at the current position
        // is added to that position. With position 0 and a stored offset of 12, the table starts
        // at byte 12.
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public FbAtlasRegion regions(int j) {
        return regions(new FbAtlasRegion(), j);
    }

    public FbAtlasRegion regions(FbAtlasRegion obj, int j) {
        int o = __offset(10);
        // Each vector element is a 4-byte offset to a region table, so element j sits at vector
        // start plus j*4. An absent field gives null, and j is not range-checked here.
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int regionsCount() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

}
