/*
 * Works as a sky part that builds its band sprite lazily and redoes its layout on sky changes.
 * doLayout mixes the current and next cloud opacities by the clouds transition phase. It then
 * fades the band out by the overcast phase, stretches it across the width at the bottom of the
 * box, and colors it with the clouds light and the mist cover at the horizon.
 */
package yo.lib.gl.stage.sky.clouds;

import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.events.ValueEvent;
import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.color.ColorMath;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * A band of distant clouds lying on the horizon. The more clouds in the sky, the more opaque the
 * band; it is hidden under a clear sky and once the overcast sheet covers everything.
 */
public class HorizonCloudsBox extends SkyPartBox {
	public static final String TEXTURE_NAME = "horizon_clouds";
	private TextureSprite myBand;
	private final AlphaColor myTempAlphaColor = new AlphaColor();

	public HorizonCloudsBox(Sky sky) {
		super(sky);
		name = "HorizonCloudsBox";
	}

	/**
	 * Opacity of the band for a clouds mode; 0 hides it.
	 */
	private static float alphaForClouds(String cloudsMode) {
		if ("fair".equals(cloudsMode)) return 0.35f;
		if ("partlyCloudy".equals(cloudsMode)) return 0.7f;
		if ("mostlyCloudy".equals(cloudsMode)) return 1;
		return 0;
	}

	@Override
	protected void doContentVisible(boolean visible) {
		// The band is built the first time the box becomes visible and kept afterwards; doLayout
		// does nothing until then.
		if (!visible || myBand != null) return;
		TextureAtlas atlas = ((ClassicSky) mySky).getAtlas();
		myBand = new TextureSprite(atlas.getRegion(TEXTURE_NAME));
		myBand.name = "band";
		addChild(myBand);
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.value;
		YoStageModelDelta sd = delta.stageDelta;
		// Mist changes count too, because the mist cover tints the band.
		if (delta.all || delta.size || delta.mist || (sd != null && (sd.all || sd.weather || sd.light))) {
			invalidate();
		}
	}

	@Override
	protected void doLayout() {
		if (myBand == null) return;
		WeatherSky sky = getStageModel().getWeather().sky;
		float alpha = alphaForClouds(sky.clouds.getValue());
		// During a clouds change the opacity moves toward the next mode's value. Example: fair
		// (0.35) to mostlyCloudy (1) at phase 0.5 gives 0.675.
		if (!CoreUtils.areEqual(sky.clouds.getValue(), sky.cloudsNext.getValue())) {
			float phase = sky.getCloudsTransitionPhase();
			alpha = alpha + (alphaForClouds(sky.cloudsNext.getValue()) - alpha) * phase;
		}
		// Continuing the example, an overcast phase of 0.2 leaves 0.675 × 0.8 = 0.54; at phase 1
		// the band is hidden.
		alpha *= 1 - sky.getOvercastTransitionPhase();
		myBand.setVisible(alpha > 0);
		// A hidden band keeps its old size and colors; they are reset when it shows again.
		if (alpha <= 0) return;
		myBand.setAlpha(alpha);

		float width = getWidth();
		float height = getHeight();
		// Dividing by the y scale gives the band's unscaled height.
		float bandHeight = myBand.getHeight() / myBand.getScaleY();
		myBand.setWidth(width);
		myBand.setX(0);
		// The band's top sits that height above the box bottom, so it rests on the horizon.
		myBand.setY(height - bandHeight);

		int lightColor = getStageModel().light.getCloudsLightColor();
		AlphaColor ac = getSkyModel().getMistCover().getAlphaColorForY(height, myTempAlphaColor);
		// With no mist at the horizon height the mist color is 0, so nothing is blended in.
		int mistColor = ac == null || ac.alpha == 0 ? 0 : ColorUtils.withAlpha(ac.color, ac.alpha);
		float[] ct = myBand.requestColorTransform();
		ColorMath.setBlendDefaultAlpha(ct, lightColor, mistColor);
		myBand.setColorTransform(ct);
	}
}
