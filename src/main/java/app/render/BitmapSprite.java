/*
 * Draws a textured sprite and reads its size from its four corner vertices. Each vertex tint is
 * two parallel four-float slots: a light slot that every write here zeroes, and a cover slot
 * holding red, green, blue and alpha in 0..1. Setting a colour on one vertex clears the sprite's
 * own colour transform. updateColorTransform then combines the own and parent transforms and, when
 * either exists, writes the result over all four vertices.
 */
package app.render;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.MatrixUtils;

public class BitmapSprite extends TextureSprite {

    /**
     * Starts with no texture, a white tint and a 1x1 size.
     */
    public BitmapSprite() {
        super(null);
        setColor(0xffffff);
        setSize(1f, 1f);

    }

    @Override
    public float getHeight() {
        // Vertices are stored as x,y pairs, so slots 1, 3, 5 and 7 hold the four y values; the
        // height is the extent of their range, which stays correct when the quad is rotated or
        // flipped.
        float y0 = MatrixUtils.instance.minOf4(getMyVertices()[1], getMyVertices()[3], getMyVertices()[5], getMyVertices()[7]);
        float y1 = MatrixUtils.instance.maxOf4(getMyVertices()[1], getMyVertices()[3], getMyVertices()[5], getMyVertices()[7]);
        return y1 - y0;
    }

    @Override
    public float getWidth() {
        float x0 = MatrixUtils.instance.minOf4(getMyVertices()[0], getMyVertices()[2], getMyVertices()[4], getMyVertices()[6]);
        float x1 = MatrixUtils.instance.maxOf4(getMyVertices()[0], getMyVertices()[2], getMyVertices()[4], getMyVertices()[6]);
        return x1 - x0;
    }

    @Override
    public void setHeight(float value) {
        // Keeps the current width, measured from the vertices, and replaces only the height.
        setSize(getWidth(), value);
    }

    public void setQuadVertexTransform(int quadIndex, float[] transform) {
        // Each index owns four consecutive floats in both arrays, so index 2 writes slots 8 to 11;
        // transform must hold at least four values.
        int offs = quadIndex * 4;
        getMyLights()[offs + 0] = 0f;
        getMyLights()[offs + 1] = 0f;
        getMyLights()[offs + 2] = 0f;
        getMyLights()[offs + 3] = 0f;
        getMyCovers()[offs + 0] = transform[0];
        getMyCovers()[offs + 1] = transform[1];
        getMyCovers()[offs + 2] = transform[2];
        getMyCovers()[offs + 3] = transform[3];
    }


    @Override
    public void setVertexColor(int vertexIndex, int rgb) {
        // Opaque variant: the top byte of rgb is ignored and alpha is 1.
        setVertexColor(vertexIndex, rgb, 1f);
    }


    public void setVertexColor24(int vertexIndex, int rgb) {
        // With the own transform gone, a later updateColorTransform with no parent transform
        // writes nothing, so this colour stays.
        myColorTransform = null;
        int offs = vertexIndex * 4;
        getMyLights()[offs + 0] = 0f;
        getMyLights()[offs + 1] = 0f;
        getMyLights()[offs + 2] = 0f;
        getMyLights()[offs + 3] = 0f;
        getMyCovers()[offs + 0] = ((rgb >>> 16) & 0xff) / 255f;
        getMyCovers()[offs + 1] = ((rgb >> 8) & 0xff) / 255f;
        getMyCovers()[offs + 2] = (rgb & 0xff) / 255f;
        // Alpha comes from the top byte, so 0x80ff0000 gives red 1, green 0, blue 0 and alpha
        // 128/255, about 0.5.
        getMyCovers()[offs + 3] = ((rgb >>> 24) & 0xff) / 255f;
    }


    @Override
    public void setWidth(float value) {
        setSize(value, getHeight());
    }

    @Override
    public void updateColorTransform() {
        float[] parentTransform = parent != null ? parent.getCompositeColorTransform() : null;
        float[] out;
        // Three cases: with no parent transform the own one is used as is; with no own transform
        // the parent's is used; with both, they are multiplied into a composite buffer that is
        // created once as identity and then reused.
        if (parentTransform == null) {
            out = myColorTransform;
            setCompositeColorTransform(null);
        } else if (myColorTransform == null) {
            setCompositeColorTransform(null);
            out = parentTransform;
        } else {
            if (getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorMath.instance.createIdentity());
            }
            out = ColorMath.multiply(myColorTransform, parentTransform, getCompositeColorTransform());
        }
        myColorTransformInvalid = false;

        // With no transform on either side, the vertices keep whatever setVertexColor wrote last.
        if (out == null) {
            return;
        }
        // The same four values go to every vertex, so a resulting transform replaces any
        // per-vertex colours.
        setQuadVertexTransform(0, out);
        setQuadVertexTransform(1, out);
        setQuadVertexTransform(2, out);
        setQuadVertexTransform(3, out);
    }

    public void setVertexColor(int vertexIndex, int rgb, float alpha) {
        myColorTransform = null;
        int offs = vertexIndex * 4;
        getMyLights()[offs + 0] = 0f;
        getMyLights()[offs + 1] = 0f;
        getMyLights()[offs + 2] = 0f;
        getMyLights()[offs + 3] = 0f;
        getMyCovers()[offs + 0] = ((rgb >>> 16) & 0xff) / 255f;
        getMyCovers()[offs + 1] = ((rgb >> 8) & 0xff) / 255f;
        getMyCovers()[offs + 2] = (rgb & 0xff) / 255f;
        getMyCovers()[offs + 3] = alpha;
    }
}
