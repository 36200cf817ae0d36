/*
 * Builds the sea strip's water once, then keeps retuning its wave sheets as the wind changes.
 * doInitWater scales the fixed vector bounds to pixels and sets the depth range. It then builds
 * the main wave sheet from the shared wave texture, and a moon sheet when moon waves are shown.
 * doUpdateWaveSheet and doUpdateMoonWaveSheet read the squared wind speed from stageModel and map
 * it onto density and amplitude.
 */
package app.main.landscape.catalog.airport.sea;

import app.render.BaseTexture;

import rs.lib.mp.display.Rectangle;
import rs.lib.util.MathUtils;

import yo.lib.gl.effects.water.WaveSheet;
import yo.lib.gl.stage.landscape.parts.ClassicWaterPart;

/**
 * The strip of sea on the horizon behind the airport: water coloured by sky and wind, with a wave
 * sheet whose waves grow with the wind and the moon's path on it at night.
 */
public class SeaPart extends ClassicWaterPart {
	/**
	 * The water area in vector units of the 960-wide landscape, just above the horizon at 806.
	 */
	private static final Rectangle WATER_BOUNDS = new Rectangle(0, 780, 960, 26);

	@Override
	protected void doInitWater() {
		float s = getVectorScale();
		// Bounds are kept in vector units and multiplied by the vector scale here, so at scale 2
		// the strip becomes 0, 1560, 1920, 52 in pixels.
		myWater.setBounds2(new Rectangle(WATER_BOUNDS.getX() * s, WATER_BOUNDS.getY() * s, WATER_BOUNDS.getWidth() * s, WATER_BOUNDS.getHeight() * s));
		// The same 1500 to 5000 depth span as the sheet's front and back Z set below.
		setDistanceRange(1500, 5000);

		BaseTexture texture = getYostage().getTextureController().waveTextureTask.getTexture();
		WaveSheet sheet = new WaveSheet(texture);
		sheet.name = "airport sea wave sheet";
		myWater.setWaveSheet(sheet);
		sheet.setWaveIdentityScale(4 * s);
		sheet.periodMs = 2500;
		sheet.waveShiftXDiameter = 20;
		sheet.setFocalLength(200);
		sheet.setEyeY(200 * s);
		sheet.setX(480 * s);
		sheet.setFrontScreenWidth(960 * s);
		sheet.setFrontZ(1500);
		sheet.setBackZ(5000);

		if (myShowMoonWaves) {
			// The moon sheet is made from the main sheet only after all of the main sheet's
			// settings are in place; here only its width and back depth are set.
			WaveSheet moonSheet = createMoonWaveSheetFromSource(sheet);
			moonSheet.name = "airport sea moon wave sheet";
			moonSheet.setFrontScreenWidth(15 * s);
			moonSheet.setBackZ(5000);
			myWater.setMoonWaveSheet(moonSheet);
		}
	}

	@Override
	protected void doUpdateWaveSheet() {
		WaveSheet sheet = myWater.getWaveSheet();
		if (sheet == null) return;
		float speed = stageModel.getWindSpeed2d();
		// The mappings below take speed squared: a speed of 10 gives 100, a quarter of the 0 to
		// 400 input, so density 3.5e-4 and amplitude 0.425.
		speed *= speed;
		boolean noWaves = isNoWaveTemperature();
		// When isNoWaveTemperature is true the density is 0, while amplitude still follows the
		// wind.
		sheet.setDensity(noWaves ? 0 : MathUtils.mapLinear(speed, 0, 400, 2e-4f, 8e-4f));
		sheet.setAmplitude(MathUtils.mapLinear(speed, 0, 400, 0.3f, 0.8f));
	}

	@Override
	protected void doUpdateMoonWaveSheet(WaveSheet moonWaves) {
		float speed = stageModel.getWindSpeed2d();
		speed *= speed;
		// Moon path density stays fixed; only its amplitude follows the wind, from 0.4 at 0 to 0.7
		// at 400.
		moonWaves.setDensity(5e-4f);
		moonWaves.setAmplitude(MathUtils.mapLinear(speed, 0, 400, 0.4f, 0.7f));
	}
}
