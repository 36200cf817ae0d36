/*
 * Derives a forecast cell's color and alpha from its ForecastDayData, using lowTemp as the base
 * color and tempValue as the value that is shifted by C (about 0.2): up to at most 1 when raining,
 * down to at least 0 otherwise. With weatherType 2, a base color whose HSV value is below 0.5 also
 * counts as raining. When adjustedAlpha is set and tempValue is at least 0.8, the base color is
 * lightened in HSV by a factor that grows from 0 at 0.8 to 1 at 1. Every call writes into one
 * static CellColors and one HSV buffer, so a caller must read or copy the result before the next
 * call.
 */
package yo.widget.forecast.tint;

import android.graphics.Color;

import yo.widget.forecast.cell.ForecastDayData;

public class ColorTint {
    /**
     * Returned by every call and overwritten each time; color and alpha are both reassigned on
     * every path, so no value carries over between calls.
     */
    private static CellColors sharedState = new CellColors();
    private static float[] hsvBuffer = new float[3];

    /**
	 * Computes the color and alpha of a cell from its value t, with the clamp step C.
	 * For the top part (t >= 0.8) the color is lightened in proportion to
	 * X = (C - (1 - t)) / C.
	 */
	public static CellColors adjust(ForecastDayData cellData, boolean adjustedAlpha) {
		final float C = 0.19999999f;
		float t = cellData.tempValue;
		int color = cellData.lowTemp;
		sharedState.color = color;

		boolean openWeatherMap = cellData.weatherType == 2;

		boolean raining = cellData.isRainy;
		if (openWeatherMap) {
			float[] hsv = hsvBuffer;
			Color.colorToHSV(color, hsv);
			if (hsv[2] < 0.5f) {
				raining = true;
			}
		}

		boolean top;
		if (raining) {
			// For example, tempValue 0.5 gives t 0.7, and 0.9 gives 1 because of the clamp;
			// without adjustedAlpha, t becomes the alpha.
			t = Math.min(t + C, 1);
			top = cellData.tempValue >= 0.8f;
			if (!adjustedAlpha) {
				sharedState.alpha = t;
			}
			else {
				sharedState.alpha = cellData.tempValue;
			}
		}
		else {
			t = Math.max(t - C, 0);
			// Values at or below C would fall to 0 after the shift, so without adjustedAlpha they
			// get alpha C instead; for example, 0.1 gives alpha 0.2 and 0.5 keeps 0.5.
			boolean bottom = cellData.tempValue <= C;
			top = cellData.tempValue >= 0.8f;
			if (!adjustedAlpha) {
				if (bottom) {
					sharedState.alpha = C;
				}
				else {
					sharedState.alpha = cellData.tempValue;
				}
			}
			else {
				sharedState.alpha = t;
			}
		}

		if (top && raining && adjustedAlpha) {
			int colorLow = cellData.lowTemp;
			float[] hsv = hsvBuffer;
			Color.colorToHSV(colorLow, hsv);

			// tempValue 0.9 gives p = (0.2 - 0.1) / 0.2 = 0.5, scaled to 0.075, so brightness
			// rises by 0.075 and saturation falls by 0.075, each clamped to [0, 1].
			float p =(C - (1 - cellData.tempValue)) / C;
			p *= 0.15f; // max part of highlight color to mix

			float v = hsv[2];
			float vNew = v + p;
			float s = hsv[1];
			float sNew = s - p;
			hsv[1] = Math.max(0, sNew);
			hsv[2] = Math.min(1, vNew);
			color = Color.HSVToColor(hsv);
			sharedState.color = color;
		}

		if (top && !raining && adjustedAlpha) {
			int colorLow = cellData.lowTemp;
			float[] hsv = hsvBuffer;
			Color.colorToHSV(colorLow, hsv);

			// tempValue 0.9 gives p 0.5, so saturation loses a sixth (s/3 * 0.5) and brightness
			// moves halfway toward 1.
			float p =(C - (1 - cellData.tempValue)) / C;

			float s = hsv[1];
			float sNew = s - s / 3 * p;
			float v = hsv[2];
			float vNew = v + (1 - v) * p;
			hsv[1] = sNew;
			hsv[2] = vNew;
			color = Color.HSVToColor(hsv);
			sharedState.color = color;
		}

		return sharedState;
	}

	public static class CellColors {
		public int color;
		public float alpha = 1;

		@Override
		public String toString() {
			return String.format("col=%d,alpha=%f", color, alpha);
		}
	}

}
