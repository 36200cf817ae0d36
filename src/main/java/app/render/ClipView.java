/*
 * Shows the display object passed to setClipHandler as a vertically flipped copy at half height
 * (scaleY -0.5), inside a view clipped to its bounds, with a vertex-coloured sprite on top that
 * doLayout stretches over the whole view; setOffsetY moves the flipped copy.
 */
package app.render;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;

public class ClipView extends SizedObject {
	
	private BitmapSprite gradient; 
	private ClipRenderer mirror;
	private DisplayObject clipHandler;
	private float offsetY; 

	private class ClipRenderer extends CustomRenderable {
		
		@Override
		protected void doInit() {
		}

		@Override
		protected void doRender(float[] baseColor) {
			FrameRenderer renderer = (FrameRenderer)((ThreadStage)getStage()).getRenderer();
			// The transform and clip rect are set on the shared renderer only for this batch and
			// cleared right after it.
			renderer.lastTransform = getWorldTransform();
			renderer.overlay = getWorldClipRect();
			if (clipHandler != null) renderer.drawBatch(clipHandler);
			renderer.lastTransform = null;
			renderer.overlay = null;
		}
	}

	
	public ClipView () {
		setClipToBounds(true);
		mirror = new ClipRenderer();
		mirror.setScaleY(-0.5f);
		addChild(mirror);
		gradient = new BitmapSprite();
		addChild(gradient);
		gradient.setVertexColor(0, 0, 0.4f);
		gradient.setVertexColor(1, 0, 0.4f);
		gradient.setVertexColor(2, 0, 1f);
		gradient.setVertexColor(3, 0, 1f);
	}

	@Override
	protected void doLayout() {
		gradient.setWidth(getWidth());
		gradient.setHeight(getHeight());
	}
	
	public void setClipHandler(DisplayObject value) {
		clipHandler = value;
	}

	public void setOffsetY(float value) {
		if (offsetY == value) return;
		offsetY = value;
		// Because scaleY is -0.5, the copy's y is half the offset: offsetY 100 gives y 50.
		mirror.setY(-offsetY * mirror.getScaleY());
	}
}
