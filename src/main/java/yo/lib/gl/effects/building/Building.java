/*
 * Binds a building's display object to its window lights, nesting the lights inside it when it is
 * a container; dispose() undoes this and releases the lights.
 */
package yo.lib.gl.effects.building;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BuildingLights;

/**
 * A building of the landscape together with the lights of its windows, which are shown on top of
 * it when it is a container.
 */
public class Building {
	public DisplayObject dob;
	public BuildingLights lights;

	public Building(DisplayObject dob, BuildingLights lights) {
		this.dob = dob;
		this.lights = lights;
		if (dob instanceof DisplayObjectContainer) ((DisplayObjectContainer) dob).addChild(lights);
	}

	public void dispose() {
		// The lights are detached from whatever parent holds them before disposal, whether or not
		// the constructor added them.
		if (lights.parent != null) lights.parent.removeChild(lights);
		lights.dispose();
		lights = null;
		dob = null;
	}
}
