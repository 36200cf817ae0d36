/*
 * Event of type "landscape-change" carrying the replaced landscape and its replacement, filled in
 * by YoStage.setLandscape before dispatch.
 */
package yo.lib.gl.stage;

import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

public class LandscapeChangeEvent extends Event {

	/**
	 * Null when no landscape was set before.
	 */
	public Landscape oldLandscape;
	public Landscape newLandscape;
	
	public LandscapeChangeEvent()
	{
		super("landscape-change");
	}
}
