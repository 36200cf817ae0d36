/*
 * Holds the frame chosen for the last weather and that weather's precipitation chance, which the
 * setter can later overwrite. selectWeather asks the current engine's icon picker for a frame. It
 * shows the icon and moves to that frame, or hides the icon when the picker finds none.
 */
package yo.lib.gl.ui.weather;

import app.landscape2.Engine;
import app.render.AnimatedTexture;
import app.render.TextureRegion;

import yo.lib.model.weather.model.MomentWeather;

/**
 * A weather icon: a sheet of icon frames showing the frame that the thread's WeatherIconPicker
 * picks for a weather. It also carries the precipitation chance of the weather it shows.
 */
public class WeatherIcon extends AnimatedTexture {
	public static final int UNSUPPORTED = -1;

	public int frameIndex = UNSUPPORTED;
	private float myPrecipitationChance = Float.NaN;

	public WeatherIcon(TextureRegion[] frames) {
		super(frames);
	}

	/**
	 * How much an icon matters when icons crowd each other: 0 for clouds alone, 1 for light
	 * precipitation, 2 for precipitation, 3 for heavy precipitation and 4 for a thunderstorm.
	 */
	public static int getImportanceIndex(int frame) {
		// These frame numbers are the icon indices of WeatherIconPicker. 10 and 13 are its light
		// rain and light snow, 11, 14 and 16 are rain, snow and hail, and 12 and 15 are the heavy
		// kinds. 20, 21 and 40 to 43 are its thunderstorms. Cloud and moon frames fall to 0.
		switch (frame) {
			case 10:
			case 13:
				return 1;
			case 11:
			case 14:
			case 16:
				return 2;
			case 12:
			case 15:
				return 3;
			case 20:
			case 21:
			case 40:
			case 41:
			case 42:
			case 43:
				return 4;
			default:
				return 0;
		}
	}

	/**
	 * Frames for another icon drawn from the same sheet.
	 */
	public TextureRegion[] createInstance() {
		return getTextures();
	}

	/**
	 * Shows the icon for the weather; an unsupported weather hides the icon.
	 */
	public void selectWeather(MomentWeather weather, boolean isNight) {
		int frame = Engine.current().getIconPicker().pickForDayTime(weather, isNight);
		frameIndex = frame;
		myPrecipitationChance = weather.sky.precipitation.probability;
		setVisible(frame != UNSUPPORTED);
		if (frame != UNSUPPORTED) gotoFrame(frame);
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	public void setPrecipitationChance(float value) {
		myPrecipitationChance = value;
	}
}
