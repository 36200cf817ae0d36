package rs.lib.gl;

import javax.microedition.khronos.opengles.GL;

/** A means to wrap GL component.
 *
 */
interface GLWrapper {

    /** 
     * Wraps the given gl instance and returns the wrapped instance.
     * @param gl the instance of GL to wrap.
     * @return the instance of the wrapping GL.
     */
    GL wrap(GL gl);
}
