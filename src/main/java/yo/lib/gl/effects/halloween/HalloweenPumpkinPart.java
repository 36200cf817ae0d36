/*
 * Shows one pumpkin on the landscape while the stage day is notable date 1, and removes it
 * otherwise. update() runs on attach and on day or full stage-model changes. It acts only when the
 * pumpkin's presence differs from the date test, so repeated calls don't place it again. Detaching
 * disposes the pumpkin, so the next attach builds a fresh one.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A jack-o'-lantern that sits on the landscape at Halloween. x and y are in the landscape's vector
 * units; its size is identityScale, varied at random by up to scaleRadiusPercent either way.
 */
public class HalloweenPumpkinPart extends LandscapePart {
	public float x = 0;
	public float y = 0;
	public float scaleRadiusPercent = 0;
	public float identityScale = 1;

	private Pumpkin myPumpkin;

	public HalloweenPumpkinPart(float distance) {
		super("pumpkin");
		setDistance(distance);
	}

	private void update() {
		boolean halloween = getStageModel().getDay().isNotableDate(1);
		if ((myPumpkin != null) == halloween) return;
		if (halloween) {
			addPumpkin();
		} else {
			removePumpkin();
		}
	}

	private void addPumpkin() {
		float vectorScale = getVectorScale();
		Pumpkin pumpkin = new Pumpkin(getView());
		pumpkin.distance = getDistance();
		pumpkin.setScreenX(x * vectorScale);
		pumpkin.setScreenY(y * vectorScale);
		// The percent is used as a fraction; for example, identityScale 1 and scaleRadiusPercent
		// 0.1 give a factor between 0.9 and 1.1, which is then multiplied by the vector scale.
		float scale = identityScale * (1 + RandomUtils.randomLerp(-scaleRadiusPercent, scaleRadiusPercent)) * vectorScale;
		pumpkin.setScaleX(scale);
		pumpkin.setScaleY(scale);
		getContentContainer().addChild(pumpkin);
		myPumpkin = pumpkin;
	}

	private void removePumpkin() {
		myPumpkin.dispose();
		myPumpkin = null;
	}

	public Pumpkin getPumpkin() {
		return myPumpkin;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		if (myPumpkin != null) removePumpkin();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) update();
	}
}
