/*
 * Recolours a landscape part at distance 1500 to match the current light. The "body" child gets
 * the air transform, an optional "snow" child gets the "snow" transform, and the "lights" child is
 * shown only while it is dark for a human, then tinted with the "light" transform. update runs on
 * attach and again whenever a stage-model change flags everything or light.
 */
package app.landscape.newyear;

import app.render.DisplayUtil;
import app.render.ThreadStage;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NightLightsPart extends LandscapePart {

	public NightLightsPart(String landscapeId) {
		super(landscapeId);
        setDistance(1500);
	}

	@Override
	protected void doAttach() {
		update();
	}

	private void update() {
		boolean night = stageModel.light.isDarkForHuman();
		float[] bodyTransform = ThreadStage.Companion.getInstance().getAirTransform();
		stageModel.findColorTransform(bodyTransform, 1500);
		float[] lightTransform = ThreadStage.Companion.getInstance().getLightTransform();
		stageModel.findColorTransform(lightTransform, 1500, "light");
		DisplayObject lights = (DisplayObject)getContentContainer().getChildByName("lights");
		DisplayUtil.applyColorTransform((DisplayObject)getContentContainer().getChildByName("body"), bodyTransform);
		DisplayObject snow = (DisplayObject)getContentContainer().getChildByName("snow");
		if (snow != null) {
			float[] st = ThreadStage.Companion.getInstance().getSnowTransform();
			stageModel.findColorTransform(st, 1500, "snow");
            DisplayUtil.applyColorTransform(snow, st);
		}
		
		lights.setVisible(night);
		// In daylight the lights are hidden and their transform is left as it was; the next update
		// that finds it dark applies a fresh one.
		if (!night) return;
        DisplayUtil.applyColorTransform(lights, lightTransform);
	}

	@Override
	protected void doDetach() {
		
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.light) {
			update();
		}		
	}

}
