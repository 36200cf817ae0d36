/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: a FlatBuffers table with the skeleton name (field 0) and a
 * vector of armature names (field 1).
 */
package dragonBones.objects.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FbArmature extends Table {
    public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FbArmature armature = new FbArmature();
        armature.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return armature;
    }

    public String name() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String armatures(int j) {
        int o = __offset(6);
        return o != 0 ? __string(__vector(o) + j * 4) : null;
    }

    public int armaturesLength() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }
}
