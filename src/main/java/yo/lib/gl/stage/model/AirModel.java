/*
 * Derives the stage's air and mist colors and a mist extinction coefficient, and turns distances
 * into fade alphas with 1 - exp(-k * distance). Both colors start from a sun-altitude
 * interpolation and are blended toward an overcast sky color by the overcast transition phase. The
 * coefficient comes from the weather's visibility distance. Each update stores a new value and
 * flags light and air in the model delta only when the value changed. Air color reads the mist
 * cover, so the mist coefficient and mist color must be current before updateAirColor runs.
 */
package yo.lib.gl.stage.model;

import app.core.color.AlphaColor;
import app.core.color.ColorUtils;

import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToMistColor;

/**
 * Model for air visibility.
 */
public final class AirModel {
    /**
     * Chosen so alpha is exactly 0.5 at distance 7000: k = ln 2 / 7000 ≈ 0.000099.
     */
    public static float CLEAN_AIR_K = (float) -Math.log(0.5) / 7000;
    public int airColor = 0xffffff;
    public int mistColor = 0xffffff;
    private float myMistK = 0;

    private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();
    private YoStageModel myModel;

    public AirModel(YoStageModel model) {
        myModel = model;
    }

    private int computeAirColor() {
        int cloudColor = myModel.light.getOvercastSheetLightColor();
        int overcastSkyColor = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, cloudColor);
        int airColor = (Integer) mySunLevelToAirColorInterpolator.get((float) myModel.momentModel.astro.sunMoonState.sunPosition.altitude);
        // Uses the current myMistK and mistColor, so stale mist values carry into the air color.
        int distToCoverColor = findDistanceMistCover(7000);
        int color = ColorUtils.overlay(airColor, distToCoverColor);
        return ColorUtils.blend(color, overcastSkyColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());
    }

    private int computeMistColor() {
        int cloudColor = myModel.light.getOvercastSheetLightColor();
        int overcastSkyColor = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, cloudColor);
        int color = (Integer) SunLevelToMistColor.instance.get((float) myModel.momentModel.astro.sunMoonState.sunPosition.altitude);
        return ColorUtils.blend(color, overcastSkyColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());
    }

    /**
     * Returns k with 1 - exp(-k * x) = 0.5 at distance x; for example, x = 1000 gives k ≈
     * 0.000693. NaN yields 0, meaning no mist fade, and 0 is replaced by 1 so the division never
     * produces infinity.
     */
    public static float computeMistK(float x) {
        if (Float.isNaN(x)) return 0;

        if (x == 0) {
            x = 1;
        }

        return (float) -Math.log(0.5) / x;
    }

    private void updateAirColor() {
        int airColor = computeAirColor();
        if (this.airColor == airColor) {
            return;
        }

        this.airColor = airColor;

        YoStageModelDelta delta = myModel.requestDelta();
        delta.light = true;
        delta.air = true;
    }

    private void updateMistK() {
        float mistK = computeMistK(getAirVisibilityM());
        if (myMistK == mistK) return;
        myMistK = mistK;
        YoStageModelDelta delta = myModel.requestDelta();
        delta.light = true;
        delta.air = true;
    }

    public float distanceAirAlpha(float distance) {
        float k = CLEAN_AIR_K;
        // Clean air sets the floor, so thin mist never fades less than clear air.
        k = myMistK > k ? myMistK : k;
        return (float) (1 - Math.exp(-k * distance));
    }

    public AlphaColor distanceAlphaColor(float distance) {
        return new AlphaColor(airColor, distanceAirAlpha(distance));
    }

    public AlphaColor distanceMistAlphaColor(float distance) {
        return distanceMistAlphaColor(distance, null);
    }

    public int distanceMistCover(float distance) {
        double alpha = 1 - Math.exp(-myMistK * distance);
        // Alpha is not clamped here, and the sum is a valid ARGB value only while mistColor has no
        // bits in the top byte.
        int color = (int) (255 * alpha) << 24;
        color += mistColor;
        return color;
    }

    public int findDistanceAirCover(float distance) {
        float k = Math.max(CLEAN_AIR_K, myMistK);
        double alpha = 1 - Math.exp(-k * distance);
        // Clamped to 0..255, since a negative distance gives a negative alpha. Example: clean air
        // at 7000 gives alpha 0.5 and byte 127, so the result is 0x7F000000 + airColor.
        int result = (int) (alpha * 255);
        if (result < 0) {
            result = 0;
        }
        if (result > 255) {
            result = 255;
        }
        result <<= 24;
        result += airColor;
        return result;
    }

    public int findDistanceMistCover(float distance) {
        float k = myMistK;
        double alpha = 1 - Math.exp(-k * distance);
        int result = (int) (alpha * 255);
        if (result < 0) {
            result = 0;
        }
        if (result > 255) {
            result = 255;
        }
        result <<= 24;
        result += mistColor;
        return result;
    }

    public float getAirVisibilityM() {
        return myModel.momentModel.weather.visibility.resolveDistance();
    }

    public float getMistK() {
        return myMistK;
    }

    /**
     * The mist coefficient comes first, because computeAirColor reads it through
     * findDistanceMistCover.
     */
    void onMomentModelChange() {
        updateMistK();
        updateAirColor();
    }

    void onThunderChange() {
        // Air is flagged even when neither color changes.
        myModel.requestDelta().air = true;
        updateMistColor();
        updateAirColor();
    }

    public void updateMistColor() {
        int mistColor = computeMistColor();
        if (this.mistColor == mistColor) {
            return;
        }
        this.mistColor = mistColor;

        myModel.requestDelta().light = true;
        myModel.requestDelta().air = true;
    }

    public void dispose() {
    }

    /**
     * Passing out reuses it instead of allocating, and the mist alpha is not clamped.
     */
    public AlphaColor distanceMistAlphaColor(float distance, AlphaColor out) {
        if (out == null) {
            out = new AlphaColor();
        }
        float alpha = (float) (1 - Math.exp(-myMistK * distance));
        out.color = mistColor;
        out.alpha = alpha;
        return out;
    }
}
