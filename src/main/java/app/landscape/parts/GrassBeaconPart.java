/*
 * On every update tints one beacon and its grass for their distance, and shows the beacon's light
 * only when the stage light is dark for a human.
 */
package app.landscape.parts;

import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class GrassBeaconPart extends StaticObjectPart {
	
	public GrassBeaconPart(String name, float distance) {
		super(name, distance);
	}
	
	
	@Override
	protected void doUpdate() {
		boolean isDark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer parent = getContentContainer();
		
		// Grass and beacon are each optional children and a missing one is skipped; both grass and
		// the beacon body use the ground tint mode.
		TextureSprite ground = (TextureSprite)parent.getChildByName("grass_mc");
		if (ground != null) {
			setDistanceColorTransform(ground, myDistance, "ground");
		}
		
		DisplayObjectContainer beacon = (DisplayObjectContainer)parent.getChildByName("beacon_mc");
		if (beacon != null) {
			DisplayObject body = (DisplayObject)beacon.getChildByName("body_mc");
			setDistanceColorTransform(body, myDistance, "ground");
			
			TextureSprite light = (TextureSprite)beacon.getChildByName("light_mc");
			if (light != null) {
				light.setVisible(isDark);
			}
			
			// The light gets the light tint mode only while dark, since it is hidden otherwise.
			if (isDark && light != null) {
				setDistanceColorTransform(light, myDistance, "light");
			}
		}
		
	}
}
