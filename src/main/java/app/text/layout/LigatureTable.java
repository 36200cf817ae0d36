/*
 * Renders whole strings as single glyphs for a Font, using that font's text paint, canvas and fill
 * paint, caches them by text, and asks the font to place a bitmap in the atlas whenever its glyph
 * has no region. clearGlyphTextures drops only the regions.
 */
package app.text.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class LigatureTable {
	private Font owner;
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint fillPaint;
	private final HashMap<String, Glyph> cache = new HashMap<>();
	private final Rect bounds = new Rect();

	/**
	 * The table shares the owner's canvas and paints, so its renders and the owner's must not
	 * overlap.
	 */
	public LigatureTable(Font owner) {
		this.owner = owner;
		this.textPaint = owner.getTextPaint();
		this.canvas = owner.getCanvas();
		this.fillPaint = owner.getFillPaint();
	}

	private Glyph renderText (String text) {
		
		int len = text.length();
		
		textPaint.getTextBounds(text, 0, len, bounds);
		
		TextPaint textPaint = this.textPaint;
		Canvas canvas = this.canvas;
		
		int charWidth = bounds.width();
		
		int charX = bounds.left;
		int charY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();
		
		Glyph glyph = new Glyph();
		// The advance is the ink-box width rather than a measured advance, and offsets always come
		// from the bounds; text whose box is empty throws below.
		glyph.advance = charWidth;
		glyph.offsetX = charX;
		glyph.offsetY = -charY + owner.getAscent();
			
		if (bitmapW <= 0 || bitmapH <= 0)
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + text + " bitmap width and hight must be > 0");

		Bitmap bitmap = glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		
		canvas.setBitmap(bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		canvas.drawText(text, 0, len, -charX, -charY, textPaint);
		return glyph;
	}
	
	protected void clearGlyphTextures() {
		for (Glyph glyph : cache.values()) {
			glyph.texture = null;
		}
	}

	public Glyph getLigature(String text) {
		Glyph glyph = cache.get(text);
		if (glyph == null) {
			glyph = renderText(text);
			if (glyph == null)
				return null;
			cache.put(text, glyph);
		}
		if(glyph.texture == null) {
			glyph.texture = owner.createGlyphTexture(glyph);
		}
		return glyph;
	}
}
