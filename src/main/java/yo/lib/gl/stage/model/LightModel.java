/*
 * Computes the stage's ambient, sunlight, moonlight, cloud and overcast-sheet light colors from
 * sun and moon altitude and the current weather. update() takes sunlight from an interpolator and
 * raises its HSL lightness to the minimal ambient floor. It lets a brighter moon take over under a
 * clear or fair sky, then blends toward an overcast light color by the overcast transition phase,
 * flagging light in the model delta only when the ambient color changes. The overcast sheet color
 * is computed lazily and cached until invalidateOvercastSheetLight or onThunderChange clears it;
 * thunderstorms dim it and thunder flashes brighten it.
 */
package yo.lib.gl.stage.model;

import app.core.DebugLog;
import app.core.color.HslColor;
import app.core.color.HslConverter;
import app.core.color.ColorUtils;

import rs.lib.mp.astro.AzimuthAltitude;
import rs.lib.mp.astro.TwilightState;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public final class LightModel {
    public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xe8e8ff;
    public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;
    public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;

    public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5f;
    public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
    public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;
    public static float AIR_SNOW_REFLECTION_RATIO = 2.5f;

    // materials
    public static final String MATERIAL_LIGHT = "light";
    public static final String MATERIAL_AIR_SNOW = "air_snow";
    public static final String MATERIAL_SNOW = "snow";
    public static final String MATERIAL_GROUND = "ground";

    /**
     * Lower bound for sunlight HSL lightness; 0 leaves sunlight unchanged.
     */
    private float myMinimalAmbientLight = 0;

    public LightModel(YoStageModel model) {
        myModel = model;
        myWeather = model.momentModel.weather;
    }

    private YoStageModel myModel;
    private MomentWeather myWeather;
    private int mySunLightColor = 0xffffff;
    private int myMoonLightColor = 0xffffff;
    private int myAmbientLightColor = 0xffffff;
    private int myOvercastSheetLightColor = 0xffffff;

    // interpolators
    private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
    private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
    private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator =
            new CloudLightForCleanSkyInterpolator();
    private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator =
            new OvercastSheetBrightnessInterpolator();

    /**
     * False at start, so the first getOvercastSheetLightColor call computes the color.
     */
    private boolean myValidOvercastSheetLight;
    private HslColor myTempHsl = new HslColor();
    private HslColor myTempHsl2 = new HslColor();

    /**
     * Precipitation remaps brightness in [0.8, 1] linearly onto [0.8, maxBrightness], while values
     * outside that band and dry weather pass through. Snow and hail keep the identity, and other
     * modes flatten the band to 0.8; for example, 0.9 becomes (0.1 * 0 / 0.2) + 0.8 = 0.8.
     */
    private float adjustBrightnessWithPrecipitation(float brightness) {
        Precipitation p = myWeather.sky.precipitation;
        if (!p.have()) return brightness;
        float maxBrightness = 0.80f;
        // These checks compare strings by value.
        if ("snow".equals(p.mode) || "hail".equals(p.mode)) {
            maxBrightness = 1;
        }
        if (brightness < 0.8f) {
            return brightness;
        }
        if (brightness > 1) {
            return brightness;
        }
        float atBrightness = ((brightness - 0.8f) * (maxBrightness - 0.8f) / (1 - 0.8f)) + 0.8f;
        return atBrightness;
    }

    private int computeOvercastLightColor() {
        int color = NORMAL_OVERCAST_LIGHT_COLOR;
        // Reads mySunLightColor, so update() must assign it before calling this.
        float brightness = ColorUtils.luminance(mySunLightColor);
        if (myModel.getWeather().sky.thunderstorm.have()) {
            color = THUNDERSTORM_LIGHT_COLOR;
        }
        brightness = adjustBrightnessWithPrecipitation(brightness);
        return ColorUtils.scaleBrightness(color, brightness);
    }

    public float findAmbientLightLuminance() {
        return ColorUtils.luminance(getAmbientLightColor());
    }

    public int getAmbientLightColor() {
        return myAmbientLightColor;
    }

    public int getCloudsLightColor() {
        if (myWeather.sky.isOvercast()) {
            int baseColor = myModel.getWeather().sky.thunderstorm.have() ? 0xa3b9cc : 0xbcd5eb;
            // Multiplying by the sheet light carries thunderstorm dimming and flashes into the
            // cloud color.
            return ColorUtils.multiply(baseColor, getOvercastSheetLightColor());
        } else {
            return (Integer) myCloudLightForCleanSkyInterpolator
                    .get((float) myModel.getAstro().sunMoonState.sunPosition.altitude);
        }
    }

    public int getOvercastSheetLightColor() {
        if (myValidOvercastSheetLight) {
            return myOvercastSheetLightColor;
        }
        // The flag is set before computing, and the cached color does not follow later weather or
        // sun changes until the flag is cleared.
        myValidOvercastSheetLight = true;
        double sunAltitude = myModel.getAstro().sunMoonState.sunPosition.altitude;
        float brightness = (Float) myOvercastSheetBrightnessInterpolator.get((float) sunAltitude);
        brightness = adjustBrightnessWithPrecipitation(brightness);

        int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
        if (myModel.getWeather().sky.thunderstorm.have()) {
            // During a storm with sun altitude above 3, brightness is capped at 0.6.
            if (sunAltitude > 3) {
                brightness = Math.min(0.6f, brightness);
            }
            color = ColorUtils.scaleBrightness(color, brightness);
            if (myModel.thunder.isFlash()) {
                // Example: power 1 gives cover alpha 0.7, plus 0.5 is 1.2, which is capped to a
                // full white flash.
                float alpha = Math.min(1, myModel.thunder.findFlashCoverAlpha() + 0.5f);
                color = ColorUtils.applyFlash(color, alpha, 0xffffff);
            }
        } else {
            color = ColorUtils.scaleBrightness(color, brightness);
        }
        myOvercastSheetLightColor = color;
        return color;
    }

    public void invalidateOvercastSheetLight() {
        myValidOvercastSheetLight = false;
    }

    /**
     * Ambient luminance below half counts as dark.
     */
    public boolean isDarkForHuman() {
        return ColorUtils.luminance(myAmbientLightColor) < 0.5d;
    }

    void onMomentModelChange() {
        update();
    }

    /**
     * Thunder changes the sheet color, so the cache is dropped and light is flagged even if the
     * ambient color stays the same.
     */
    void onThunderChange() {
        myValidOvercastSheetLight = false;
        myModel.requestDelta().light = true;
    }

    /**
     * Recomputes at once, since the floor feeds straight into the ambient color.
     */
    public void setMinimalAmbientLight(float value) {
        if (myMinimalAmbientLight == value) return;
        myMinimalAmbientLight = value;
        update();
    }

    private void update() {
        TwilightState astro = myModel.getAstro().sunMoonState;
        AzimuthAltitude sunPosition = astro.sunPosition;
        // Without both positions, the ambient color keeps its previous value.
        if (sunPosition == null) {
            DebugLog.logSevere("LightModel, myModel.astro.sunPosition missing");
            return;
        }
        if (astro.moonPosition == null) {
            DebugLog.logSevere("LightModel, moonPosition missing");
            return;
        }

        int sunlightColor = (int) mySunlightColorInterpolator.get((float) sunPosition.altitude);
        HslConverter.toHsl(sunlightColor, myTempHsl);
        float sunlight = myTempHsl.getLightness();
        float minimalAmbientLight = myMinimalAmbientLight;
        // Example: with a floor of 0.3 and night sunlight lightness 0.1, lightness is raised to
        // 0.3 and the color is rebuilt from HSL.
        if (sunlight < minimalAmbientLight) {
            myTempHsl.setLightness(minimalAmbientLight);
            sunlightColor = HslConverter.toRgb(myTempHsl);
        }
        mySunLightColor = sunlightColor;

        double moonAltitude = astro.moonPosition.altitude;
        myMoonLightColor = (Integer) myMoonLightInterpolator.get((float) moonAltitude);

        int lightSourceColor = mySunLightColor;

        String clouds = myWeather.sky.clouds.getValue();
        // With a clear or fair sky, the moon may replace the sun as the light source.
        if (moonAltitude > 0 && (CoreUtils.areEqual(clouds, "clear")
                || CoreUtils.areEqual(clouds, "fair"))) {
            // Compared by luminance; moonlight wins only when strictly brighter, and never with
            // the moon at or below altitude 0.
            float sunLuminance = ColorUtils.luminance(mySunLightColor);
            float moonLuminance = ColorUtils.luminance(myMoonLightColor);
            if (moonLuminance > sunLuminance) {
                lightSourceColor = myMoonLightColor;
            }
        }

        // T = 0 skips the overcast computation entirely.
        float T = myWeather.sky.getOvercastTransitionPhase();
        if (T != 0) {
            int overcastColor = computeOvercastLightColor();
            lightSourceColor = ColorUtils.blend(lightSourceColor, overcastColor, T);
        }

        // An unchanged ambient color requests no delta.
        if (myAmbientLightColor == lightSourceColor) return;

        myAmbientLightColor = lightSourceColor;

        myModel.requestDelta().light = true;
    }

    public void dispose() {
    }
}
