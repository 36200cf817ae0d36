/*
 * Pairs a BaseTexture with a frame rectangle. A null frame is filled on demand by getFrame with
 * the texture's full size, once neither dimension is -1.
 */
package app.render;

import rs.lib.mp.display.Rectangle;

public final class TextureRegion {
	private Rectangle frame;
	private BaseTexture baseTexture;
	
	public TextureRegion(BaseTexture baseTexture, Rectangle frame) {
		super();
		this.baseTexture = baseTexture;
		this.frame = frame;
	}

	public final BaseTexture getBaseTexture() {
		return this.baseTexture;
	}

	public final Rectangle getFrame() {
		if (frame == null) {
			int width = baseTexture.getWidth();
			int height = baseTexture.getHeight();
			if (width != -1 && height != -1) {
				frame = new Rectangle(0, 0, (float)width, (float)height);
			}
		}

		return frame;
	}
}
