/*
 * Places its first child, cast to PlaneBox, at full width, with both its top and its height at 0.8
 * of this box's height.
 */
package yo.lib.gl.stage.sky.planes;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class PlaneBoxContainer extends SkyPartBox {

	public PlaneBoxContainer(Sky sky) {
		super(sky);
	}

	@Override
	protected void doLayout() {
		PlaneBox box = (PlaneBox)getChildAt(0);
		float w = getWidth();
		float h = 0.8f * getHeight();
		box.setBounds(0, h, w, h);
	}

}
