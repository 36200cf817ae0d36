/*
 * Sky layer holding the horizon and cumulus cloud boxes, created the first time its content is
 * shown and resized to this box on every layout.
 */
package yo.lib.gl.stage.sky.clouds;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class CloudsBox extends SkyPartBox {
	public HorizonCloudsBox horizonClouds;
	public CumulusCloudsBox cumulusClouds;

	public CloudsBox(Sky mySky) {
		super(mySky);
	}

	@Override
	protected void doContentVisible(boolean isShow) {
		if (!isShow) return;
		// The children are built once; later shows only invalidate.
		if (horizonClouds == null) {
			horizonClouds = new HorizonCloudsBox(mySky);
			addChild(horizonClouds);
			cumulusClouds = new CumulusCloudsBox(mySky);
			addChild(cumulusClouds);
		}
		invalidate();
	}

	@Override
	protected void doLayout () {
		cumulusClouds.setSize(getWidth(), getHeight());
		horizonClouds.setSize(getWidth(), getHeight());
	}
}
