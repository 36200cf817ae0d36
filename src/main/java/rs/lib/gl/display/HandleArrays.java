/*
 * Returns a new array of the same length in which each slot holds DisplayUtil.cloneObject of the
 * matching input handle, cast back to AnimatedTexture.
 */
package rs.lib.gl.display;

import app.render.AnimatedTexture;

public class HandleArrays {

	public static AnimatedTexture[] copyHandles(AnimatedTexture[] myOriginal)
	{
		AnimatedTexture[] handles = new AnimatedTexture[myOriginal.length];
		for (int i = 0; i < myOriginal.length; i++) {
			AnimatedTexture original = myOriginal[i];
            handles[i] = (AnimatedTexture) DisplayUtil.cloneObject(original);
		}
		return handles;
	}
}
