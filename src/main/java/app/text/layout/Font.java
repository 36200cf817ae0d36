/*
 * Rasterizes single characters of one FontSpec into ARGB bitmaps with an Android TextPaint and
 * Canvas, caching a Glyph per code point, and on first use places each bitmap in the FontManager's
 * atlas to get its TextureRegion. clearGlyphTextures drops only the regions, so the next getGlyph
 * places the kept bitmap again, while disposeGlyphs also recycles the bitmaps. Under RTL layout a
 * LigatureTable is made that shares this font's paints and canvas.
 */
package app.text.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import app.render.TextureRegion;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.font.SignalHolder;
import rs.lib.mp.locale.LocaleManager;

public class Font {

	private static int bitmapCount;
	private final SignalHolder manager;
	private final Paint fillPaint = new Paint();
	private final TextPaint textPaint = new TextPaint();
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();
	/**
	 * These buffers, the canvas and bounds are reused by every glyph render, so renders must not
	 * overlap.
	 */
	private final char[] charBuffer = new char[1];
	private final float[] widthBuffer = new float[1];
	private final SparseArray<Glyph> glyphs = new SparseArray<>();
	private final int ascent;
	private final int descent;
	private LigatureTable ligatureTable = null;
	
	protected Font(SignalHolder manager, FontSpec fontSpec) {
		
		this.manager = manager;

		Typeface typeface = Typeface.create(fontSpec.getFontName(), 0);

		fillPaint.setColor(0);
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(fontSpec.getSize());
		
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		
		ascent = metrics.ascent; 
		descent = metrics.descent; 
		if(LocaleManager.isRtlLayout) { 
			ligatureTable = new LigatureTable(this); 
		}
		
	}

	private Glyph createGlyph(int code) {
		
		char[] ch = charBuffer;
		TextPaint textPaint = this.textPaint;
		Canvas canvas = this.canvas;

		Character.toChars(code, ch, 0);
		
		textPaint.getTextWidths(ch, 0, 1, widthBuffer);
		// The width is truncated and kept at least 1: a measured 0.6 becomes 0 and then 1.
		int advance = (int)widthBuffer[0];
		
		if(advance == 0) advance = 1;
		
		// tighter bounding box
		textPaint.getTextBounds(ch, 0, 1, bounds);
		
		int charX = bounds.left;
		int charY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();
		
		Glyph glyph = new Glyph();
		glyph.advance = advance;
		boolean isSpace = Character.isWhitespace(code) || bitmapW == 0 || bitmapH == 0; // empty glyphs are treated as spaces too

		// A space gets a square advance x advance bitmap, zero offsets and nothing drawn.
		if(isSpace) {
			bitmapW = bitmapH = advance;
		} else {
			glyph.offsetX = charX;
			// Bounds are relative to the baseline, negative above it: top -15 with ascent -20
			// gives offsetY 15 - 20 = -5.
			glyph.offsetY = -charY + ascent;
			}
			
		if (bitmapW <= 0 || bitmapH <= 0)
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + String.valueOf(ch) + " bitmap width and hight must be > 0");

		Bitmap bitmap = glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		bitmapCount++;
		
		canvas.setBitmap(bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		
		
		if (!isSpace) {
			// Drawing at -left, -top puts the bounds' top-left at the bitmap origin, so the bitmap
			// holds just the ink box.
			canvas.drawText(ch, 0, 1, -charX, -charY, textPaint);
		}
		return glyph;
	}



	public Glyph getGlyph(int code) {
		Glyph glyph = glyphs.get(code);
		if (glyph == null) {
			glyph = createGlyph(code);
			if (glyph == null)
				return null;
			glyphs.put(code, glyph);
		}
		if(glyph.texture == null) {
			glyph.texture = createGlyphTexture(glyph);
		}
		return glyph;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public LigatureTable getLigatureTable() { return ligatureTable; }

	/**
	 * ascent is negative, so ascent -20 and descent 5 give 25.
	 */
	public int getLineHeight() {
		return descent - ascent;
	}

	public TextPaint getTextPaint() { return textPaint; }

	protected void clearGlyphTextures() {
		for (int i = 0; i < glyphs.size(); i++) {
			Glyph glyph = glyphs.valueAt(i);
			glyph.texture = null;
		}
	}

	protected void disposeGlyphs() {
		for (int i = 0; i < glyphs.size(); i++) {
			Glyph glyph = glyphs.valueAt(i);
			glyph.bitmap.recycle();
			--bitmapCount;
			glyph.bitmap = null;
			glyph.texture = null;
		}
	}

	/**
	 * The manager is cast to FontManager; placeBitmap picks the atlas position and queues the
	 * copy, and the region covers the whole bitmap there.
	 */
	protected TextureRegion createGlyphTexture(Glyph glyph) {
		Bitmap bitmap = glyph.bitmap;
		Pair<Integer, Integer> position = ((FontManager)manager).placeBitmap(bitmap);
		Rectangle region = new Rectangle(position.first, position.second, bitmap.getWidth(), bitmap.getHeight());
		return new TextureRegion(((FontManager)manager).getAtlas(), region);
	}

	public int getAscent() {
		return ascent;
	}
}
