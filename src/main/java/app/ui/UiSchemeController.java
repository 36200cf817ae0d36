/*
 * Computes the UI colour scheme, a map of colours and alphas, from the current cloud state, the
 * sun's altitude and the sky gradient, and sends it to the renderer. start() subscribes to model
 * changes and computes the scheme at once. After that, each change only invalidates the Notifier,
 * which runs updateScheme() through updateTask. The overcast, day and night presets built in the
 * constructor are copied as starting points, then adjusted with the shared HSL helper. During a
 * cloud transition, the schemes for the current and next clouds are blended by the transition
 * phase.
 */
package app.ui;

import java.util.HashMap;

import app.core.DebugLog;
import app.core.DisplayInfo;

import app.core.color.ColorUtils;
import app.core.color.HslColor;
import app.core.color.HslConverter;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.CoreUtils;
import rs.lib.util.MathUtils;

import app.eventloop.Notifier;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class UiSchemeController {
	private ComponentHost renderer;
	private YoStage stage;
	/**
	 * A single map is reused and passed to the renderer on every update.
	 */
	private HashMap<String, Object> scheme;
	/**
	 * The scratch schemes for the current and next cloud states, used only while a transition is
	 * in progress.
	 */
	private HashMap<String, Object> blendScheme;
	private HashMap<String, Object> nextCloudsScheme;
	private HashMap<String, Object> overcastScheme;
	private HashMap<String, Object> dayScheme;
	private HashMap<String, Object> nightScheme;
	/**
	 * The sun altitude in degrees below which the night preset is used.
	 */
	private static float nightThreshold = -7;
	private static float sunriseAltitude;
	private final Notifier ticker;
	/**
	 * A model change does not recompute anything directly; it marks the ticker invalid, and
	 * updateTask does the work.
	 */
	private Listener<Event> modelListener = e -> tick();
	private final Runnable updateTask = () -> updateScheme();

	/**
	 * These are the keys copyScheme transfers; focusColor is not among them, so it is always
	 * written separately.
	 */
	private String[] copiedKeys = new String[] {
		"alpha",
		"color",
		"backgroundAlpha",
		"backgroundColor",
		"denseBackgroundAlpha",
		"minorColor",
		"darkBackgroundAlpha",
		"darkBackgroundColor",
		"highlightColor",
	};

	/**
	 * A scratch HSL value that fillScheme mutates step by step, so the order of its get and set
	 * calls matters.
	 */
	HslColor colorHelper = new HslColor();

	public UiSchemeController (ComponentHost renderer, YoStage stage) {
		this.renderer = renderer;
		this.stage = stage;
		this.scheme = new HashMap<>();
		this.blendScheme = new HashMap<>();
		this.nextCloudsScheme = new HashMap<>();

		HashMap<String, Object> scheme;

		scheme = new HashMap<>();
		scheme.put("color", 0xffffff);
		scheme.put("alpha", 1f);
		scheme.put("minorColor", 0xffffff);
		// Desktop builds that are not web builds get a more opaque background.
		float v = DisplayInfo.isDesktop && !DebugLog.isWebBuild ? .8f : .6f;
		scheme.put("backgroundAlpha", v);
		scheme.put("backgroundColor", 11317429);
		scheme.put("darkBackgroundAlpha", v);
		scheme.put("darkBackgroundColor", 9212054);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67A130);
		this.overcastScheme = scheme;

		scheme = new HashMap<>();
		scheme.put("color", 0xffffff);
		scheme.put("alpha", 1f);
		scheme.put("minorColor", 0xffffff);
		float bb = DisplayInfo.isDesktop && !DebugLog.isWebBuild ? .9f : .65f;
		scheme.put("backgroundAlpha", bb);
		scheme.put("darkBackgroundAlpha", bb);
		scheme.put("backgroundColor", 6199234);
		scheme.put("darkBackgroundColor", 6391459);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67A130);
		this.dayScheme = scheme;

		scheme = new HashMap<>();
		scheme.put("color", 0xEEEEEE);
		scheme.put("alpha", .6f);
		scheme.put("minorColor", 0xEEEEEE);
		scheme.put("backgroundAlpha", .55f);
		scheme.put("backgroundColor", 0x202020);
		scheme.put("darkBackgroundAlpha", .55f);
		scheme.put("darkBackgroundColor", 0x000000);
		scheme.put("denseBackgroundAlpha", 0.9f);
		scheme.put("highlightColor", 0x67A130);
		this.nightScheme = scheme;

		this.ticker = new Notifier(updateTask, "UiSchemeController");
	}
	
	private void tick() {
		ticker.invalidate();
	}

	private void updateScheme () {
		WeatherSky sky = stage.getModel().momentModel.weather.sky;
		String clouds = sky.clouds.getValue();
		String cloudsNext = sky.cloudsNext.getValue();
		float cloudsTransitionPhase = sky.getCloudsTransitionPhase();
		// A phase of zero means there is no transition, so the current clouds fill the result
		// directly.
		if (cloudsTransitionPhase == 0) {
			fillScheme(this.scheme, clouds);
		} else {
			fillScheme(this.blendScheme, clouds);
			fillScheme(this.nextCloudsScheme, cloudsNext);
			// Copying the current scheme first gives the result the keys blendSchemes does not
			// write, such as alpha and highlightColor, from the current clouds.
			copyScheme(this.blendScheme, this.scheme);
			this.scheme.put("focusColor", this.blendScheme.get("focusColor"));
			blendSchemes(this.blendScheme, this.nextCloudsScheme, this.scheme, cloudsTransitionPhase);
		}

		// The same map is handed to setScheme and then to applyScheme.
		this.renderer.setScheme(this.scheme);

		this.renderer.applyScheme(this.scheme);
	}

	public void detach () {
		this.stage.getModel().onChange.remove(this.modelListener);
	}

	public void start() {
		this.stage.getModel().onChange.add(this.modelListener);
		// Computing once right after subscribing gives the renderer a scheme before the first
		// model change.
		updateScheme();
	}

	private void fillScheme (HashMap<String, Object> out, String clouds) {
		MomentModel momentModel = this.stage.getModel().momentModel;
		MomentWeather weatherModel = this.stage.getModel().getWeather();
		double sunAltitude = momentModel.astro.sunMoonState.sunPosition.altitude;
		// Once the sun is below -1 degree, a darker focus colour is used.
		out.put("focusColor", sunAltitude < -1 ? 0x1B3853 : 0x2B6794);

		boolean overcast = CoreUtils.equal(clouds, "overcast");
		if (overcast) {
			// For overcast, the background is the top overcast colour multiplied by the cloud
			// light, set to saturation 0.2, with lightness scaled by 0.9 and kept between 0.15 and
			// 0.65. The dark variant is 0.12 lower, down to 0.05; for example, lightness 0.5 gives
			// 0.45 and 0.33.
			int cloudColor = this.stage.getModel().light.getOvercastSheetLightColor();
			HslConverter.toHsl(cloudColor, this.colorHelper);
			float tightness = this.colorHelper.getLightness();
			int bgColor = ColorUtils.multiply(SkyModel.TOP_OVERCAST_COLOR, cloudColor);
			HslConverter.toHsl(bgColor, this.colorHelper);
			this.colorHelper.setSaturation(0.2f);
			float darkValue = (float)Math.min(this.colorHelper.getLightness() * 0.9f, 0.65f);
			if (darkValue < 0.15f) darkValue = 0.15f;
			this.colorHelper.setLightness(darkValue);
			int color1 = HslConverter.toRgb(this.colorHelper);
			darkValue = darkValue - 0.12f;
			if (darkValue < 0.05f) darkValue = 0.05f;
			this.colorHelper.setLightness(darkValue);
			int color2 = HslConverter.toRgb(this.colorHelper);
			copyScheme(this.overcastScheme, out);
			out.put("backgroundColor", color1);
			out.put("darkBackgroundColor", color2);
			out.put("backgroundAlpha", 0.65f);
			out.put("darkBackgroundAlpha", 0.65f);
			// Text alpha stays 1 while the cloud light's lightness is above 0.75, and it is mapped
			// from 1 at 0.75 towards the night alpha at 0.3.
			if (tightness <= 0.75f) {
				out.put("alpha", MathUtils.map(tightness, 0.75f, 0.3f, 1f, (float)this.nightScheme.get("alpha")));
			}
			return;
		}

		Landscape landscape = stage.getLandscape();
		// The sky gradient comes from the landscape view, so without it no day or night colours
		// can be found.
		if (landscape == null) {
			throw new IllegalStateException("landscape is null");
		}
		SkyModel skyModel = landscape.getView().getSkyModel();

		// Written as a negated >= test, so a NaN altitude also takes the night path.
		boolean isNight = !(sunAltitude >= nightThreshold);

		if (isNight) {
			float k;
			if (sunAltitude > nightThreshold) {
				k = (float)((sunAltitude - sunriseAltitude) / (nightThreshold - sunriseAltitude));
			} else {
				k = 1;
			}

			copyScheme(this.nightScheme, out);
			// The night background takes the colour at gradient ratio 0 and lifts its lightness by
			// 0.15, and the dark variant uses the original lightness; for example, 0.2 gives 0.35
			// and 0.2.
			HslConverter.toHsl(skyModel.findGradientColorForRatio(0), this.colorHelper);
			float lightness = this.colorHelper.getLightness() + 0.15f;
			this.colorHelper.setLightness(lightness);
			int bgColor = HslConverter.toRgb(this.colorHelper);
			this.colorHelper.setLightness((float)(lightness - 0.15));
			int darkBgColor = HslConverter.toRgb(this.colorHelper);
			if (sunAltitude > nightThreshold) {
				bgColor = ColorUtils.mix(0x4C525A, bgColor, k);
				darkBgColor = ColorUtils.mix(0x3D4044, darkBgColor, k);
			}
			out.put("backgroundColor", bgColor);
			out.put("darkBackgroundColor", darkBgColor);

			return;
		}

		float ratio = 0;

		copyScheme(this.dayScheme, out);
		float baseBgAlpha = (float)this.dayScheme.get("backgroundAlpha");
		float bgAlpha = baseBgAlpha;

		// The cloud state picks the gradient position and base alpha. Clear uses ratio 0.5 and
		// alpha 0.45; partly cloudy maps altitude 5 to 0.5 and altitude 3 to 0.3, with alpha 0.8;
		// any other value keeps ratio 0.5 and the day alpha.
		if (CoreUtils.equal(clouds, "clear")) {
			ratio = 0.5f;
			bgAlpha = 0.45f;
		} else if (CoreUtils.equal(clouds, "partlyCloudy")) {
			ratio = MathUtils.map((float)sunAltitude, 5f, 3f, 0.5f, 0.3f);
			bgAlpha = 0.8f;
		} else {
			ratio = 0.5f;
		}

		// The ratio is scaled to a 0 to 255 index, so 0.5 becomes 127.
		int color = skyModel.findGradientColorForRatio((int)(255 * ratio));
		HslConverter.toHsl(color, this.colorHelper);

		if (sunAltitude < 9) {
			// 0 at 9 degrees, growing towards the night threshold
			float darkness = (float)((sunAltitude - 9) / (nightThreshold - 9));
			// At altitude 1, darkness is (1-9)/(-7-9) = 0.5, so alpha is 1-0.4*0.5 = 0.8 and the
			// background alpha is multiplied by 0.6.
			out.put("alpha", 1f - (1f - ((float)this.nightScheme.get("alpha"))) * darkness);
			bgAlpha *= 1f - darkness * 0.8f;
		}

		out.put("backgroundAlpha", bgAlpha);

		float alphaMin = 0.65f;
		float alphaMax = DisplayInfo.isDesktop && !DebugLog.isWebBuild ? .7f : .8f;
		// the result is not used
		MathUtils.map(weatherModel.visibility.resolveDistance(), 600f, 1500f, alphaMin, alphaMax);

		// Mostly cloudy sets saturation by altitude (0.4 at 10, 0.2 at 5) and scales lightness by
		// 0.9, with the dark variant 0.1 lower, down to 0.15. Its alpha is mapped from altitude
		// (0.8 at 5, 0.6 at 2), replacing the dimmed bgAlpha computed above.
		if (CoreUtils.equal(clouds, "mostlyCloudy")) {
			float cloudsSaturation = MathUtils.map((float)sunAltitude, 10, 5, 0.4f, 0.2f);
			this.colorHelper.setSaturation(cloudsSaturation);
			float lightness = this.colorHelper.getLightness() * 0.9f;
			this.colorHelper.setLightness(lightness);
			int bgColor = HslConverter.toRgb(this.colorHelper);
			float darkLightness = lightness - 0.1f;
			if (darkLightness < 0.15f) darkLightness = 0.15f;
			this.colorHelper.setLightness(darkLightness);
			int darkBgColor = HslConverter.toRgb(this.colorHelper);
			float cloudsBgAlpha = MathUtils.map((float)sunAltitude, 5f, 2f, 0.8f, 0.6f);
			out.put("backgroundAlpha", cloudsBgAlpha);
			out.put("darkBackgroundAlpha", cloudsBgAlpha);
			out.put("backgroundColor", bgColor);
			out.put("darkBackgroundColor", darkBgColor);
		} else {
			// Saturation is capped at 0.5, and lightness drops by 0.1 unless the sky is partly
			// cloudy. The dark colour is 0.15 lower again, and alpha gets 0.05 more; for clear
			// skies at 9 degrees or higher, that is 0.5.
			if (this.colorHelper.getSaturation() > 0.5) {
				this.colorHelper.setSaturation(0.5f);
			}
			float tightness = this.colorHelper.getLightness();
			if (!CoreUtils.equal(clouds, "partlyCloudy")) {
				tightness -= 0.1f;
				this.colorHelper.setLightness(tightness);
			}
			int lightness = HslConverter.toRgb(this.colorHelper);
			this.colorHelper.setLightness((float)(tightness - 0.15));
			int darkBgColor = HslConverter.toRgb(this.colorHelper);

			float cloudsBgAlpha = (float)(bgAlpha + 0.05);
			out.put("backgroundAlpha", cloudsBgAlpha);
			out.put("darkBackgroundAlpha", cloudsBgAlpha);
			out.put("backgroundColor", lightness);
			out.put("darkBackgroundColor", darkBgColor);
		}
	}

	/**
	 * Background colours are mixed by k, and alphas are interpolated from a's value at 0 to b's at
	 * 1. Text colours switch from a to b at k = 0.5, and keys not written here keep what out
	 * already holds.
	 */
	private void blendSchemes (HashMap<String, Object> a, HashMap<String, Object> b, HashMap<String, Object> out, float k) {
		if (a.get("backgroundColor") == null) throw new IllegalStateException("missing a." + "backgroundColor");
		if (b.get("backgroundColor") == null) throw new IllegalStateException("missing b." + "backgroundColor");
		out.put("backgroundColor", ColorUtils.mix((int)a.get("backgroundColor"), (int)b.get("backgroundColor"), k));
		out.put("darkBackgroundColor", ColorUtils.mix((int)a.get("darkBackgroundColor"), (int)b.get("darkBackgroundColor"), k));
		out.put("backgroundAlpha", MathUtils.map((float)k, 0, 1, (float)a.get("backgroundAlpha"), (float)b.get("backgroundAlpha")));
		out.put("darkBackgroundAlpha", MathUtils.map((float)k, 0, 1, (float)a.get("darkBackgroundAlpha"), (float)b.get("darkBackgroundAlpha")));
		out.put("color", k < 0.5 ? a.get("color") : b.get("color"));
		out.put("minorColor", k < 0.5 ? a.get("minorColor") : b.get("minorColor"));
	}

	private void copyScheme (HashMap<String, Object> source, HashMap<String, Object> target) {
		// A key missing from the source is written to the target as null.
		for (int i = 0, n = copiedKeys.length; i < n; i++) {
			String key = copiedKeys[i];
			target.put(key, source.get(key));
		}
	}
}
