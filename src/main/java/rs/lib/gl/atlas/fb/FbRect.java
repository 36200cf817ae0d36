/*
 * Reads a rectangle table whose x, y, width and height are stored as strings in slots 4 to 10,
 * each null when absent. getHeight forwards to height.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class FbRect extends Table {
    public FbRect __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    public void __init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        bb = _bb;
    }
    public String height() {
        int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String width() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String x() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }
    public String y() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getHeight() { return height(); }
}
