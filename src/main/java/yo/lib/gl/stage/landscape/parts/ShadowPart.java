/*
 * Shades a shadow layer for the current light and fades it as the ambient light gets darker. On
 * attach and on full or light changes, the stage color transform for the part's distance is
 * applied. The alpha is then scaled from the lightness of the ambient color.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.color.HslConverter;
import app.core.color.HslColor;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class ShadowPart extends LandscapePart {
	private HslColor myTempHsl = new HslColor();

	public ShadowPart (String dobName, float distance) {
		super(dobName);
		myDistance = distance;
	}

	private void update () {
		YoStageModel model= stageModel;
		model.findColorTransform(dob.requestColorTransform(), myDistance);
		dob.applyColorTransform();
		HslConverter.toHsl(model.light.getAmbientLightColor(), myTempHsl);
		// The coefficient comes from MathUtils.interpolateRange over the lightness with bounds 0.7
		// and 0.4 and outputs 1 and 0, and it scales the base alpha of 0.72. A coefficient of 0.5
		// gives alpha 0.36.
		float valueCoeff = MathUtils.interpolateRange(myTempHsl.getLightness(), 0.7f, 0.4f, 1, 0);
        float a = 0.72f;
		a *= valueCoeff;
		dob.setAlpha(a);
	}

	@Override
	protected void doAttach() {
		update();
		((DisplayObjectContainer)dob).setInteractive(false);
	}

	@Override
	protected void doDetach() {
		
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltaMask) {
		if (deltaMask.all || deltaMask.light) {
			update();
		}
	}
}
