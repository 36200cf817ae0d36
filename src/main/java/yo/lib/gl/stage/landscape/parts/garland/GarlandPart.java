/*
 * Wraps a Garland effect whose life follows attachment: doAttach creates it and doDetach disposes
 * it and clears the field. Settings made before attach are held in init fields and the public
 * period, offPhase and frameFraction fields, then copied in when the garland is built; after that
 * the setters write straight to the garland. Lamp tint is recomputed from the stage model's light
 * color transform at this part's distance whenever light changes or the distance is set.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import rs.lib.mp.color.ColorMath;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Landscape part that shows a garland of lamps.
 */
public class GarlandPart extends LandscapePart {

	private Garland myGarland;
	/**
	 * Reused buffer that findColorTransform refills and the garland receives on each light update.
	 */
	float[] lampCtv = ColorMath.instance.createIdentity();

	/**
	 * The sentinels -1 and NaN leave the garland's own default in place.
	 */
	public int period = -1;
	public float offPhase = Float.NaN;
	public float frameFraction = Float.NaN;

	/**
	 * Values applied when the garland is created
	 */
	private float myInitLampScale = 1;
	private float myInitGlowAlpha = 1;
	private int myInitStyle = 1;
	
	public GarlandPart(String name) {
		super(name);
		// This distance is the one passed to the light color lookup.
		myDistance = 1000;
	}

	private void updateLight () {
		if (myGarland == null) return;
		stageModel.findColorTransform(lampCtv, myDistance, "light");
		// Lamps are colorized only when the light counts as dark for a human.
		boolean colorize = stageModel.light.isDarkForHuman();
		myGarland.updateLight(lampCtv, colorize);
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if(delta.all || delta.light) {
			updateLight();
		}
	}

	@Override
	protected void doAttach () {
		// Without a display object no garland is built, which is why every other method guards
		// against null.
		if (dob == null) return;
		myGarland = new Garland(getContentContainer(), getStageModel().ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.setPlay(isPlay());
		myGarland.lampScale = myInitLampScale;
		myGarland.glowAlpha = myInitGlowAlpha;
		myGarland.setStyle(myInitStyle);
		
		if (period != -1)  myGarland.period = period;
		if (!Float.isNaN(offPhase))  myGarland.offPhase = offPhase;
		if (!Float.isNaN(frameFraction))  myGarland.frameFraction = frameFraction;

		// Applies the light immediately instead of waiting for the next light change.
		updateLight();
	}

	@Override
	protected void doDetach () {
		if (myGarland == null) return;
		myGarland.dispose();
		myGarland = null;
	}

	@Override
	protected void doPlay (boolean value) {
		if (myGarland == null) return;
		myGarland.setPlay(value);
	}

	@Override
	public void setDistance (float value) {
		super.setDistance(value);
		updateLight();
	}
	
	public Garland getGarland() {
		return myGarland;
	}

	public void setStyle (int value) {
		if (myGarland != null) {
			myGarland.setStyle(value);
		} else {
			myInitStyle = value;
		}
	}

	public void setLampScale (float value) {
		if (myGarland != null) {
			myGarland.lampScale = value;
		} else {
			myInitLampScale = value;
		}
	}

	public void setGlowAlpha (float value) {
		if (myGarland != null) {
			myGarland.glowAlpha = value;
		} else {
			myInitGlowAlpha = value;
		}
	}
}
