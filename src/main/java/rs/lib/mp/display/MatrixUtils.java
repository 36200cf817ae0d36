/*
 * Stateless helpers for float matrices stored as flat arrays, plus min and max over four values.
 * The identity builders return a fresh array on each call, so callers may modify the result.
 */
package rs.lib.mp.display;

public final class MatrixUtils {

    /**
     * instance and INSTANCE are two distinct objects; with no instance state, either behaves the
     * same.
     */
    public static final MatrixUtils instance;
    public static final MatrixUtils INSTANCE = new MatrixUtils();

    private MatrixUtils() {
    }

    public static float[] identityMat3() {
        return new float[]{1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    }

    public final float[] identityMat4() {
        return new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    }

    // Copies the 2D affine part of a 3x3 matrix into a 4x4 matrix.
    public final void mat3ToMat4(float[] mat3, float[] mat4) {
        // mat4 needs at least 16 slots and mat3 at least 6. Only mat3[0..5] are read, into slots
        // 0, 1, 3, 4, 5 and 7, and every other slot gets its identity value.
        mat4[15] = 1.0F;
        mat4[14] = 0.0F;
        mat4[13] = 0.0F;
        mat4[12] = 0.0F;
        mat4[11] = 0.0F;
        mat4[10] = 1.0F;
        mat4[9] = 0.0F;
        mat4[8] = 0.0F;
        mat4[7] = mat3[5];
        mat4[6] = 0.0F;
        mat4[5] = mat3[4];
        mat4[4] = mat3[3];
        mat4[3] = mat3[2];
        mat4[2] = 0.0F;
        mat4[1] = mat3[1];
        mat4[0] = mat3[0];
    }

    public final float minOf4(float v1, float v2, float v3, float v4) {
        return Math.min(Math.min(v1, v2), Math.min(v3, v4));
    }

    public final float maxOf4(float v1, float v2, float v3, float v4) {
        return Math.max(Math.max(v1, v2), Math.max(v3, v4));
    }

    static {
        instance = new MatrixUtils();
    }

}
