/*
 * Keeps one Font per FontSpec and packs their glyph bitmaps row by row into a strip of a shared
 * atlas texture described by the atlas region named "reserved": its x and y give the start and its
 * width the strip width. initialize must run before any glyph is placed. When the atlas texture
 * reloads, packing restarts, every glyph region is dropped and then the signal is dispatched.
 */
package app.text.layout;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;

import app.core.DebugLog;
import app.render.BaseTexture;
import app.render.FrameRenderer;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.font.SignalHolder;

public class FontManager extends SignalHolder {

	private HashMap<FontSpec, Font> glyphCaches = new HashMap<FontSpec, Font>();
	private BaseTexture textureAtlas;
	private int rowHeight = 0;
	private int padding;
	private int cursorX;
	private int cursorY;
	private int atlasWidth;
	private int atlasHeight;
	private Listener reloadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logInfo("FontManager.onTextureReload()");
			// Restarts packing at the reserved origin and drops the regions of every font and
			// ligature table, so the next lookup places each bitmap again.
			cursorX = atlasWidth;
			cursorY = atlasHeight;
			rowHeight = 0;
			Iterator<Font> iterator = glyphCaches.values().iterator();
			while(iterator.hasNext()) {
				Font font = iterator.next();
				font.clearGlyphTextures();
				if (font.getLigatureTable() != null) font.getLigatureTable().clearGlyphTextures();
			}
			getSignal().dispatch(null);
		}
	};
	private FrameRenderer renderer;

	public FontManager(FrameRenderer renderer) { this.renderer = renderer; }

	public void initialize(TextureAtlas sheet) {
		Rectangle rect = sheet.getRegionData("reserved");
		atlasWidth = (int)rect.getX();
		atlasHeight = (int)rect.getY();
		padding = (int)rect.getWidth();
		
		BaseTexture texture = textureAtlas = sheet.getTexture();
		
		cursorX = atlasWidth;
		cursorY = atlasHeight;
		rowHeight = 0;
		
		texture.getOnReload().add(reloadListener); 
	}

	public BaseTexture getAtlas() {
		return textureAtlas;
	}

	@Override
	public void reset() {
		Iterator<Font> iterator = glyphCaches.values().iterator();
		while(iterator.hasNext()) {
			Font font = iterator.next();
			font.disposeGlyphs();
		}
		// After reset the map is null, so getFont would throw.
		glyphCaches = null;
		if(textureAtlas != null) {
			textureAtlas.getOnReload().removeListener(reloadListener);
			textureAtlas = null;
		}
	}

	public Font getFont(FontSpec fontSpec) {
		Font cache = glyphCaches.get(fontSpec);
		if (cache == null) {
			cache = new Font(this, fontSpec);
			glyphCaches.put(fontSpec, cache);
		}
		return cache;
	}

	public Pair<Integer, Integer> placeBitmap(Bitmap bitmap) {
		// Each bitmap is followed by a 1-pixel gap, and a new row starts rowHeight + 1 below the
		// last, rowHeight being that row's tallest bitmap. With reserved x 512 and width 512, at
		// cursorX 1000 a 20-wide bitmap fits (1021 < 1024) but a 30-wide one starts a new row.
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		// start a new row when the bitmap does not fit into the reserved area
		if (cursorX + bitmapW + 1 >= atlasWidth + padding) {
			cursorX = atlasWidth;
			cursorY += rowHeight + 1;
			rowHeight = 0;
		}
		// The copy is queued for later, while the position is returned at once.
		renderer.getTextureManager().updateSubTexture(textureAtlas, cursorX, cursorY, bitmap);
		Pair<Integer, Integer> position = new Pair<Integer, Integer>(cursorX, cursorY);
		cursorX += bitmapW + 1;
		rowHeight = Math.max(bitmapH, rowHeight);
		textureAtlas.invalidateMipMapsGenerated();
		return position;
	}

	private int dpiId = -1;
	private rs.lib.mp.text.font.FontProvider provider;

	public void setDpiId(int dpiId) {
		this.dpiId = dpiId;
	}

	public int getDpiId() {
		return dpiId;
	}

	public void setProvider(rs.lib.mp.text.font.FontProvider provider) {
		this.provider = provider;
	}

	public rs.lib.mp.text.font.FontProvider getProvider() {
		return provider;
	}
}
