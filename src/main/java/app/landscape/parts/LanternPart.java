/*
 * Keeps one lantern's body tinted for its distance and its light shown only in the dark,
 * refreshing on attach and whenever the stage's light or whole model changes.
 */
package app.landscape.parts;

import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart{
	
	
	
	public LanternPart(float distance, String instanceName) {
		super(instanceName);
		// Replaces the field's default of 100 with the distance passed in.
		this.distance = distance;
	}
	
	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.light) {
			update();
		}
	}

	@Override
	protected void doDetach() {
		
	}
	
	
	private void update() {
		boolean isDark = stageModel.light.isDarkForHuman();
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		// Without a body the update logs the part's path and stops before touching the light, so
		// the light keeps whatever visibility it had.
		if(body == null) {
			DebugLog.logSevere("Lantern body missing, path=" + path);
			return;
		}
		setDistanceColorTransform(body, distance);
		
		if(light != null) {
			light.setVisible(isDark);
			if(isDark) {
				setDistanceColorTransform(light, distance, "light");
			}
		}
		
	}
	
	
	private float distance = 100;
}
