package yo.valdero.core.editor;

import android.graphics.Matrix;

/**
 * The editor a drag is applied to: it may adjust each step or refuse it.
 */
public interface EraserEditor {
    /**
     * @param transform The step the user dragged, as a translation.
     * @return The step to apply (the given one or an adjusted one), or null to refuse it.
     */
    Matrix applyMatrix(Matrix transform);
}
