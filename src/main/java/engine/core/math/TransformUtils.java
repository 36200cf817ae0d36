/*
 * Edits the matrix in place; both operations work on its rows.
 */
package engine.core.math;

/**
 * Builds 2D display transforms in the 3x3 row-major layout of DisplayObject.customTransform
 * ([a, b, c, d, e, f, 0, 0, 1]: x' = a*x + b*y + c, y' = d*x + e*y + f). Each operation applies
 * after the ones before it.
 */
public final class TransformUtils {
    private TransformUtils() {
    }

    public static void loadIdentity(float[] m) {
        m[0] = 1; m[1] = 0; m[2] = 0;
        m[3] = 0; m[4] = 1; m[5] = 0;
        // A 6-element array holds only the first two rows, so the last row is set only when it is
        // present.
        if (m.length >= 9) {
            m[6] = 0; m[7] = 0; m[8] = 1;
        }
    }

    public static void translate(float[] m, float tx, float ty) {
        m[2] += tx;
        m[5] += ty;
    }

    /**
     * Turns the object about its vertical and horizontal axes as seen from the front: cosX and
     * cosY are the cosines of the turns, so 1 leaves an axis as it is, 0 shows it edge-on and -1
     * flips it.
     */
    public static void rotate(float[] m, float cosX, float cosY) {
        m[0] *= cosX; m[1] *= cosX; m[2] *= cosX;
        // Scaling whole rows scales the translation too: after translate(10, 0), rotate(-1, 1)
        // turns c into -10.
        m[3] *= cosY; m[4] *= cosY; m[5] *= cosY;
    }
}
