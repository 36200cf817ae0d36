/*
 * Draws a display object with custom code. render combines the renderer's last 2D transform with
 * the object's world transform, converts the result to a 4x4 matrix, multiplies it by the caller's
 * base transform and passes it to doRender. The renderer from the latest render call is kept for
 * texture binding and for unregistering on dispose.
 */
package app.render;

import android.opengl.Matrix;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MatrixUtils;

public abstract class CustomRenderable extends DisplayObject {
    private final float[] myTempTransform = MatrixUtils.INSTANCE.identityMat3();
    private final float[] myTranspose = new float[16];
    private final float[] myTransform4 = new float[16];
    private FrameRenderer myRenderer = null;

    protected abstract void doInit();

    /**
     * Returns false until render has run at least once, since no renderer is known before then.
     */
    protected boolean bindBaseTexture(BaseTexture texture, int textureSlot) {
        FrameRenderer ourRenderer = this.myRenderer;
        if (ourRenderer == null) {
            return false;
        } else {
            return ourRenderer.addTexture(texture, textureSlot);
        }
    }

    @Override
    protected void doDispose() {
        FrameRenderer frameRenderer = this.myRenderer;
        if (frameRenderer != null) {
            frameRenderer.unregister(this);
        }

        this.myRenderer = null;
    }

    protected abstract void doRender(float[] transform);

    protected void render(FrameRenderer renderer, float[] baseTransform) {
        float[] _worldMatrix = this.getWorldTransform();
        FrameRenderer ourRenderer = this.myRenderer;
        if (ourRenderer != null) {
            float[] baseTr = ourRenderer.lastTransform;
            if (baseTr != null) {
                float[] sr1 = this.myTempTransform;

                sr1[0] = baseTr[0] * _worldMatrix[0] + baseTr[1] * _worldMatrix[3];
                sr1[1] = baseTr[0] * _worldMatrix[1] + baseTr[1] * _worldMatrix[4];
                // Computes the 2x3 affine product lastTransform × world, so the world transform
                // applies first and the translation column picks up baseTr[2] and baseTr[5].
                sr1[2] = baseTr[0] * _worldMatrix[2] + baseTr[1] * _worldMatrix[5] + baseTr[2];
                sr1[3] = baseTr[3] * _worldMatrix[0] + baseTr[4] * _worldMatrix[3];
                sr1[4] = baseTr[3] * _worldMatrix[1] + baseTr[4] * _worldMatrix[4];
                sr1[5] = baseTr[3] * _worldMatrix[2] + baseTr[4] * _worldMatrix[5] + baseTr[5];
                _worldMatrix = sr1;
            }
        }

        MatrixUtils.INSTANCE.mat3ToMat4(_worldMatrix, this.myTransform4);
        // Transposed, then premultiplied by baseTransform, so the result is baseTransform × the
        // transpose of the converted matrix.
        Matrix.transposeM(this.myTranspose, 0, this.myTransform4, 0);
        Matrix.multiplyMM(this.myTransform4, 0, baseTransform, 0, this.myTranspose, 0);
        // Stored after the combine above, so the lastTransform read at the top of this call comes
        // from the renderer of the previous render.
        this.myRenderer = renderer;
        this.doRender(this.myTransform4);
    }
}
