/*
 * One rendered glyph: its bitmap, atlas region, draw offsets and advance.
 */
package app.text.layout;

import android.graphics.Bitmap;

import app.render.TextureRegion;

public class Glyph {
	public Bitmap bitmap;
	public TextureRegion texture;
	public int offsetX = 0;
	public int offsetY = 0;
	public int advance = 0;
}
