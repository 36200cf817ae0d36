/*
 * On each update tints a pole's body for its distance and shows its light only when the stage is
 * dark for a human, tinting the light too in that case.
 */
package app.landscape.parts;

import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class PolePart extends StaticObjectPart {

	public PolePart(float distance, String name) {
		super(name, distance);
	}

	
	@Override
	protected void doUpdate() {
		boolean isDark = stageModel.light.isDarkForHuman();
		
		
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		
		// A missing body logs the path and returns before the light is handled.
		if(body == null) {
			DebugLog.logSevere("Pole body missing, path=" + path);
			return;
		}
		
			
		setDistanceColorTransform(body, myDistance);
		
		if(light != null) {
			light.setVisible(isDark);
			
			if(isDark)
				setDistanceColorTransform(light, myDistance, "light");
		}
	}
	
	
	
}
