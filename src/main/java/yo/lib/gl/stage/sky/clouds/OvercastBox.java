/*
 * Works as a sky part with two sprites built lazily on first visibility. Each layout reads the
 * overcast transition phase, hides both sprites at phase 0 and otherwise fills the box with them.
 * Both sprites take the sheet light color and the phase as alpha.
 */
package yo.lib.gl.stage.sky.clouds;

import app.core.color.ColorUtils;
import app.events.ValueEvent;
import app.render.BitmapSprite;
import app.render.TextureRegion;
import app.render.TextureSprite;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The overcast sheet: a gradient from the model's overcast foreground (top) to its background
 * (bottom) with the overcast cloud texture over it, lit by the overcast sheet light. It fades in
 * with the overcast transition phase and is hidden while the phase is 0.
 */
public class OvercastBox extends SkyPartBox {
	private BitmapSprite myGradient;
	private TextureSprite myTexture;

	public OvercastBox(ClassicSky sky) {
		super(sky);
		name = "OvercastBox";
	}

	@Override
	protected void doContentVisible(boolean visible) {
		// Both sprites are made together, so checking myGradient alone covers myTexture too.
		if (!visible || myGradient != null) return;
		myGradient = new BitmapSprite();
		myGradient.name = "gradient";
		addChild(myGradient);
		// The texture sprite wraps the sky's overcast texture in a region with no bounds given.
		myTexture = new TextureSprite(new TextureRegion(((ClassicSky) mySky).getOvercastTexture(), null), true);
		myTexture.name = "texture";
		addChild(myTexture);
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.value;
		YoStageModelDelta sd = delta.stageDelta;
		// Unlike the horizon band, mist changes do not relay out this box.
		if (delta.all || delta.size || (sd != null && (sd.all || sd.weather || sd.light))) {
			invalidate();
		}
	}

	@Override
	protected void doLayout() {
		if (myGradient == null) return;
		SkyModel model = getSkyModel();
		// The phase comes from the sky model's moment weather.
		float phase = model.momentModel.weather.sky.getOvercastTransitionPhase();
		boolean visible = phase > 0;
		myGradient.setVisible(visible);
		myTexture.setVisible(visible);
		if (!visible) return;

		float width = getWidth();
		float height = getHeight();
		myGradient.setX(0);
		myGradient.setY(0);
		myGradient.setWidth(width);
		myGradient.setHeight(height);
		int light = getStageModel().light.getOvercastSheetLightColor();
		// Both gradient colors are multiplied by the sheet light, so the sheet darkens with the
		// light.
		int top = ColorUtils.multiply(model.getOvercastForeground(), light);
		int bottom = ColorUtils.multiply(model.getOvercastBackground(), light);
		// Vertices 0 and 1 take the top color and vertices 2 and 3 the bottom one.
		myGradient.setVertexColor(0, top);
		myGradient.setVertexColor(1, top);
		myGradient.setVertexColor(2, bottom);
		myGradient.setVertexColor(3, bottom);
		myGradient.setAlpha(phase);

		myTexture.setX(0);
		myTexture.setY(0);
		myTexture.setSize(width, height);
		myTexture.setColorLight(light);
		myTexture.setAlpha(phase);
	}
}
