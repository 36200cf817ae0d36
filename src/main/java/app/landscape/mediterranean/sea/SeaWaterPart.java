/*
 * Sets up the sea water surface and its looping wave sound. doInitWater scales fixed bounds by
 * vectorScale and builds a perspective wave sheet, plus an optional moon reflection sheet; the
 * amplitudes of both are later retuned from the wind speed. The pooled wave sound exists only when
 * a sound manager exists. It is requested on attach and enabled only while playing and while the
 * sea is not cold enough to freeze.
 */
package app.landscape.mediterranean.sea;

import app.audio.AudioSession;
import app.audio.PooledSound;
import app.render.BaseTexture;

import rs.lib.mp.display.Rectangle;
import rs.lib.util.MathUtils;

import yo.lib.gl.effects.water.WaveSheet;
import yo.lib.gl.stage.landscape.parts.ClassicWaterPart;
import yo.lib.model.weather.model.MomentWeather;

public class SeaWaterPart extends ClassicWaterPart {
	/**
	 * Unscaled water rectangle. At vectorScale 2 it becomes (144, 20, 1780, 158).
	 */
	private static final Rectangle waterBounds = new Rectangle(72, 10, 890, 79);
	private  PooledSound waveSound;

	public SeaWaterPart() {
		super("waterPart_mc", "beacon_mc");

	}

	private void updateWaveSound() {
		if (waveSound == null) return;

		MomentWeather wo = stageModel.getWeather();
		float temp = wo.temperature.getValue();
		// no wave sound when the sea is likely frozen
		boolean isPressed = isPlay() && (Float.isNaN(temp) || temp > -2);
		waveSound.setEnabled(isPressed);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		if (waveSound != null) {
			updateWaveSound();
			// The enabled state is set before playback is requested.
			waveSound.setPlayRequested(true);
		}
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		if (waveSound != null) {
			waveSound.setPlayRequested(false);
			waveSound.setEnabled(false);
		}
	}

	@Override
	protected void doDispose() {
		if (waveSound != null) {
			waveSound.release();
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		AudioSession ss = getSoundManager();
		if (ss != null) {
			waveSound = new PooledSound(ss, "yolib/waves_loop_1.ogg");
			waveSound.loop = 5;
			waveSound.setVolume(0.2f);
		}
	}

	@Override
	protected void doInitWater() {
		float vectorScale = getVectorScale();
		float x = waterBounds.getX() * vectorScale;
		float y = waterBounds.getY() * vectorScale;
		float w = waterBounds.getWidth() * vectorScale;
		float h = waterBounds.getHeight() * vectorScale;

		Rectangle bounds = new Rectangle(x, y, w, h);
		myWater.setBounds2(bounds);

		setDistanceRange(400, 1500);

		// The sheet's texture comes from the stage's shared wave texture task.
		BaseTexture texture = getYostage().getTextureController().waveTextureTask.getTexture();
		WaveSheet sheet = new WaveSheet(texture);
		sheet.name = "sea wave sheet";
		myWater.setWaveSheet(sheet);
		float waveW = 6;
		sheet.setWaveIdentityScale(waveW*vectorScale);
		sheet.periodMs = 2000;
		sheet.waveShiftXDiameter = 20;
		sheet.setFocalLength(200);
		sheet.setEyeY(300*vectorScale);
		sheet.setX(500*vectorScale);
		sheet.setFrontScreenWidth(400*vectorScale);
		// Waves span depth 400 to 1700, seen with focal length 200 from eye height
		// 300*vectorScale.
		sheet.setFrontZ(400);
		sheet.setBackZ(1700);

		if (myShowMoonWaves) {
			// The moon sheet is derived from the main sheet, with its front width narrowed from
			// 400 to 20.
			WaveSheet sheet2 = createMoonWaveSheetFromSource(sheet);
			sheet2.name = "sea Moon wave sheet";
			sheet2.setFrontScreenWidth(20*vectorScale);
			sheet2.setBackZ(1700);
			myWater.setMoonWaveSheet(sheet2);
		}
	}

	@Override
	protected void doPlay(boolean play) {
		super.doPlay(play);

		if (waveSound != null) {
			updateWaveSound();
		}
	}

	@Override
	protected void doUpdateMoonWaveSheet(WaveSheet sheet) {
		float speed = stageModel.getWindSpeed2d();
		speed *= speed;

		// The squared wind speed maps linearly onto amplitude. At wind 10 the square is 100,
		// giving 0.4+0.3*100/400 = 0.475.
		float amplitude = MathUtils.mapLinear(speed, 0, (float)Math.pow(20, 2), 0.4f, 0.7f);
		float periodChange = MathUtils.mapLinear(speed, 0, (float)Math.pow(20, 2), 0.01f, 0.02f);
		float density = 5e-4f;
		boolean noWaves = isNoWaveTemperature();

		sheet.setDensity(density);
		sheet.setAmplitude(amplitude);
	}

	@Override
	protected void doUpdateWaveSheet() {
		WaveSheet sheet = myWater.getWaveSheet();
		if (sheet == null) return;

		float speed = stageModel.getWindSpeed2d();
		speed *= speed;

		float periodChange = MathUtils.mapLinear(speed, 0, (float)Math.pow(15, 2), 0.0001f, 0.0002f);
		// At wind 10 this gives 0.5+0.5*100/400 = 0.625; at wind 20 it reaches 1.
		float amplitude = MathUtils.mapLinear(speed, 0, (float)Math.pow(20, 2), 0.5f, 1);

		sheet.setDensity(4e-5f);
		sheet.setAmplitude(amplitude);

		// The wave sound's freeze check is refreshed every time the sheet is retuned.
		if (waveSound != null) {
			updateWaveSound();
		}

	}
}
