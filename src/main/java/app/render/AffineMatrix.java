/*
 * Static helpers that edit a row-major 2x3 affine matrix {a, b, tx, c, d, ty} in place, each
 * applying its step after the existing transform.
 */
package app.render;

public class AffineMatrix {
    public static void setIdentity(float[] m) {
        m[0] = 1; m[1] = 0; m[2] = 0;
        m[3] = 0; m[4] = 1; m[5] = 0;
    }

    public static void scale(float[] m, float sx, float sy) {
        m[0] *= sx; m[1] *= sx;
        m[3] *= sy; m[4] *= sy;
        m[2] *= sx; m[5] *= sy;
    }

    public static void translate(float[] m, float tx, float ty) {
        m[2] += tx;
        m[5] += ty;
    }

    /**
     * Takes the sine and cosine rather than an angle. With s=1 and c=0 on an identity matrix, m[1]
     * becomes -1 and m[3] becomes 1, so (1,0) maps to (0,1).
     */
    public static void rotate(float[] m, float s, float c) {
        float a0 = m[0], a1 = m[1], a2 = m[2];
        float a3 = m[3], a4 = m[4], a5 = m[5];
        m[0] = a0 * c - a3 * s;
        m[3] = a0 * s + a3 * c;
        m[1] = a1 * c - a4 * s;
        m[4] = a1 * s + a4 * c;
        m[2] = a2 * c - a5 * s;
        m[5] = a2 * s + a5 * c;
    }
}
