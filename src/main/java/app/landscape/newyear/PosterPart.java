/*
 * Fills a poster frame with one randomly chosen poster texture on attach. The picture replaces a
 * placeholder "stub" sprite: it is scaled to cover the stub, clipped to the stub's bounds and
 * shifted by a random horizontal offset. The snow, body and poster container children are then
 * tinted at distance 205. They are tinted again when a stage model change reports all or light.
 */
package app.landscape.newyear;

import app.core.DebugLog;
import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PosterPart extends LandscapePart {
	private float stubHeight;
	private Rectangle clipRect = new Rectangle();
	private TextureSprite posterSprite;

	public PosterPart(String contentId) {
		super(contentId);
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		DisplayObject dob;
		dob = getContentContainer().getChildByName("snow");
		if (dob != null) {
			float[] m = dob.requestColorTransform();
			stageModel.findColorTransform(m, 205.0f, "snow");
			dob.applyColorTransform();
		}

		dob = getContentContainer().getChildByName("body");
		float[] m = dob.requestColorTransform();
		stageModel.findColorTransform(m, 205.0f);
		dob.applyColorTransform();

		dob = getContentContainer().getChildByName("container");
		m = dob.requestColorTransform();
		stageModel.findColorTransform(m, 205.0f, "light");
		dob.applyColorTransform();
	}

	@Override
	protected void doAttach() {
		// Picks 0 to 9, giving linkages Poster1 to Poster10; web builds always use index 5, so
		// Poster6.
		int posterIndex = (int)(Math.random() * 10);
		if (DebugLog.isWebBuild) posterIndex = 5;
		String linkage = "Poster" + (posterIndex + 1);
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer().getChildByName("container");
		TextureSprite stubSprite = (TextureSprite)container.getChildByName("stub");
		posterSprite = (TextureSprite)buildDobForKey(linkage);
		// If no sprite is built for the key, the stub stays in place and no tint is applied.
		if (posterSprite == null) return;
		// Scale the poster so that it covers the stub, then clip it to the stub bounds
		stubHeight = stubSprite.getHeight();
		// Takes the larger of the height and width ratios so the poster covers the stub. For a
		// 100x50 stub and a 40x40 poster, the height ratio is 1.25, which gives a width of 50, and
		// 50 is less than 100. So the scale becomes 100/40 = 2.5.
		float scale = stubHeight / posterSprite.getHeight();
		if (stubSprite.getWidth() > scale * posterSprite.getWidth()) {
			scale = stubSprite.getWidth() / posterSprite.getWidth();
		}
		posterSprite.setScaleX(scale);
		posterSprite.setScaleY(scale);
		// The x position is random, between zero and minus the poster's width beyond the stub's
		// width, so a different slice of the poster falls inside the clip.
		posterSprite.setX((float)(-Math.random() * (posterSprite.getWidth() - stubSprite.getWidth())));
		// Centers the poster vertically on the stub.
		posterSprite.setY(stubSprite.getHeight() / 2 - posterSprite.getHeight() / 2);
		container.setClipRect(clipRect);
		clipRect.setX(0f);
		clipRect.setY(0f);
		clipRect.setWidth(stubSprite.getWidth());
		clipRect.setHeight(stubSprite.getHeight());
		// Index 0 places the poster beneath the container's other children.
		container.addChildAt(posterSprite, 0);
		if (stubSprite.parent != null) {
			container.removeChild(stubSprite);
		}
		update();
	}

	@Override
	protected void doInit() {
		setDistance(205.0f);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			update();
			return;
		}

		if (delta.light) {
			updateLight();
		}
	}

	@Override
	protected void doDetach() {

	}

}
