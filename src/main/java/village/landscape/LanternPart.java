/*
 * Drives one lantern: on attach and on any full or light stage change it tints body_mc for ground
 * at distance 200, shows light_mc only while it is dark for a human, and tints the light only
 * while it is shown, so a hidden light keeps its last tint.
 */
package village.landscape;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {

	public LanternPart(String name) {
		super(name);
	}

	private void update() {
		boolean isNight = this.stageModel.light.isDarkForHuman();
		DisplayObjectContainer c = this.getContentContainer();
		DisplayObject body = c.getChildByName("body_mc");
		DisplayObject light = c.getChildByName("light_mc");
		setDistanceColorTransform(body, 200f, "ground");
		light.setVisible(isNight);
		if (isNight) {
			setDistanceColorTransform(light, 200f, "light");
		}
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all ||  delta.light) {
			update();
		}		
	}

	@Override
	protected void doDetach() {
	}
}
