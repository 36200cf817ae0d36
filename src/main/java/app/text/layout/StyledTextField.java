/*
 * A display container that shows a string as one sprite per glyph, wraps lines at a max width,
 * aligns them and copies the visible glyphs as shadow sprites. Setters only mark it dirty. Layout
 * runs later in doUpdateTransform, or at once when getWidth or getHeight is read while dirty. In
 * right-to-left locales update() passes the work to RtlLineLayout, which shares this object's
 * sprite list, line data and line container. The left-to-right path reuses sprites and hides the
 * spare ones. updateShadow copies glyph positions after each layout, and while on stage a font
 * manager signal marks the field dirty.
 */
package app.text.layout;

import java.util.Vector;

import app.core.DebugLog;
import app.events.Signal;
import app.render.TextureRegion;
import app.render.TextureSprite;
import app.render.ThreadStage;

import rs.lib.gl.display.Shadow;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.font.SignalHolder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;
import rs.lib.util.TextUtils;

public class StyledTextField extends DisplayObjectContainer {

    public FontSpec style;
    /**
     * The value -1 is laid out as left. LINE_ALIGN_RIGHT shifts each line left by its full width,
     * and any other value centres it.
     */
    public int alignment = -1;

    public static final int LINE_ALIGN_LEFT = 0;
    public static final int LINE_ALIGN_RIGHT = 2;
    private FontManager fontManager;
    private String text;

    private final Vector<TextureSprite> glyphSprites = new Vector<TextureSprite>();
    private final Vector<Integer> lineStarts = new Vector<Integer>();
    private final DisplayObjectContainer lineContainer;
    private final Vector<Float> lineWidths = new Vector<Float>();

    protected boolean shadowDirty = false;
    private final Vector<TextureSprite> shadowSprites = new Vector<TextureSprite>();
    private Shadow shadow = null;
    private DisplayObjectContainer spriteContainer;
    private final LineRange lineRange = new LineRange();
    protected float textWidth = 0;
    protected float textHeight = 0;

    /**
     * NaN means lines never wrap on width.
     */
    private float maxWidth = Float.NaN;
    /**
     * The value -1 means there is no line limit.
     */
    private int maxLineCount = -1;
    /**
     * Only sprites created after this is set get this filtering.
     */
    protected int filtering = -1;

    private Signal listener;
    private int state = 0;
    /**
     * Slots 4 to 6 hold the red, green and blue of the field colour as 0 to 1 values. The same
     * array is given to every glyph sprite.
     */
    protected final float[] colorTransform = new float[] {0, 0, 0, 1, 1, 1, 1, 0};
    private boolean dirty;
    /**
     * It is registered with the font manager's signal only while on stage, so font changes mark
     * the field dirty then.
     */
    private Listener<Event> stageListener = x->invalidate();
    
    private float letterSpacing = 0;
    private RtlLineLayout rtlLayout = null;

    private boolean isReady() {
        return state == 1;
    }

    public StyledTextField(FontSpec style) {
        this(ThreadStage.Companion.getInstance().getSignalHolder(), style);
    }

    public StyledTextField(SignalHolder signalsHolder, FontSpec style) {
        this(signalsHolder, "", style);
    }

    /**
     * The signal holder is cast to FontManager, so it must be one. The RTL helper is created only
     * if the RTL flag is set at this moment; update() later does nothing in RTL mode if it is
     * absent.
     */
    public StyledTextField(SignalHolder signalsHolder, String text, FontSpec style) {
    	if (style == null) throw new RuntimeException("style is null");
        fontManager = (FontManager) signalsHolder;
        myUpdateIsEnable = true;
        lineContainer = new DisplayObjectContainer();
        addChild(lineContainer);
        setText(text);
        setStyle(style);
        if (LocaleManager.isRtlLayout) rtlLayout = new RtlLineLayout(this);
    }

    public void setStyle(FontSpec style) {

        this.style = style;
        invalidate();
    }

    private void invalidate() {
        dirty = true;
    }
   
    /**
     * Same line search as the RTL one, but each width includes letterSpacing. Past the limit, a
     * breakable or ideographic character ends the line, and otherwise the line ends at the last
     * space, hyphen, slash or period.
     */
    private boolean findLineBreak(int start, int end, Font font, float[] widths, LineRange range) {

        for (int i = start; i < end; i++, start++) {

            char c = text.charAt(i);
            if (c != ' ' && c != '\n') {

                start = i;
                break;
            }
        }

        if (start >= end) return false;

        float lineWidth = 0;
        float width;
        Glyph glyph;
        float maxWidth = this.maxWidth;

        for (int i = start; i < end; i++) {
        	
            char c = text.charAt(i);
            if (i+1 < end) {
            	text.charAt(i+1);
            }
            
            if ('\n' == c) {

                for (int c1 = i; c1 >= start; c1--) {

                    c = text.charAt(c1);
                    if ('\r' != c && ' ' != c && '\n' != c) {

                        range.start = start;
                        range.end = c1 + 1;
                        return true;
                    }
                }
            }

            glyph = font.getGlyph(c);
            if (glyph == null) continue;
            width = glyph.advance + letterSpacing;

            lineWidth += width;
            if (Float.isNaN(maxWidth) || lineWidth <= maxWidth)	 continue;

            char cm1 = c;

            if (TextUtils.lineBreaks.isBreakable(cm1) || TextUtils.lineBreaks.isIdeographic(cm1)) {
 
                range.start = start;
                range.end = i;
                // When the first character already overflows, it is kept on the line so the range
                // is never empty and the next search starts further on.
                if (start == i) range.end = i + 1;
                return true;
            }
            
            for (int c1 = i - 1; c1 > start; c1--) {
                c = text.charAt(c1);
                if (' ' == c || '-' == c || '/' == c || '.' == c) {

                    range.start = start;
                    // The line ends before the separator. Only a following space is skipped by
                    // update(), so a hyphen, slash or period begins the next line.
                    range.end = c1;
                    return true;
                }
            }
        }

        range.start = start;
        range.end = end;
        return true;
    }

    @Override
    protected void doStageAdded() {
        fontManager.getSignal().add(stageListener);
    }

    @Override
    protected void doUpdateTransform() {
        // Layout runs before the shadow pass because update() sets shadowDirty; in the other
        // order, shadows would trail the glyphs by one frame.
        if (dirty) {
            update();
            dirty = false;
        }

        if (shadowDirty) {

            updateShadow();
            shadowDirty = false;
        }
    }

    @Override
    protected void doStageRemoved() {
        fontManager.getSignal().removeListener(stageListener);
    }

    /**
     * Places glyphs left to right, reusing pooled sprites by index gi. It then hides the unused
     * tail, applies alignment, and signals the listener only when the measured size changes.
     */
    private void update() {
    	
        isReady();
        
        boolean isRtl = LocaleManager.isRtlLayout;
        if (isRtl) {
        	if (rtlLayout == null) return;
        	rtlLayout.layout();
        	return;
        }
        
        Font font = fontManager.getFont(style);
        if (font == null) return;

        int l = text.length();
        lineStarts.clear();
        lineWidths.clear();
        float lineWidth = 0;
        float lineHeight = font.getLineHeight();

        float maxWidth = 0;

        int size = glyphSprites.size();
        int gi = 0;
        float posY = 0;
        int pos = 0;

        while (findLineBreak(pos, l, font, null, lineRange)) {

            lineStarts.add(gi);
            int i = lineRange.start;
            lineWidth = 0;
            while (i < lineRange.end) {

                char c = text.charAt(i);

                Glyph glyph = font.getGlyph(c);
                if (glyph != null) {

                    boolean addSprite = gi >= size;
                    if (addSprite) {

                        TextureSprite spr = new TextureSprite(glyph.texture, true);
                        spr.setFiltering(filtering);
                        glyphSprites.add(spr);
                        lineContainer.addChild(spr);
                    }

                    TextureSprite gsprite = glyphSprites.get(gi);
                    if (!addSprite) {
                        gsprite.setTexture(glyph.texture);
                    }

                    // Positions are truncated to whole pixels, while lineWidth keeps the
                    // fractional advances.
                    gsprite.setX((int) (lineWidth + glyph.offsetX));
                    gsprite.setY((int) (posY - glyph.offsetY));
                    gsprite.setColorTransform(colorTransform);
                    gsprite.setVisible(true);

                    lineWidth += glyph.advance + letterSpacing;
                    gi++;
                }

                i++;
            }

            posY += lineHeight;
            lineWidth = Math.abs(lineWidth);

            // If adding the width throws OutOfMemoryError, the error is reported and this line's
            // width is not recorded.
            try {
                lineWidths.add(lineWidth);
            } catch (OutOfMemoryError e) {
                DebugLog.analyticsAssertLabeled("TextField.OutOfMemoryError", "posY=" + posY + ", textToMeasure=" + text);
            }

            // More than 1000 lines is reported and the layout stops there.
            if (lineWidths.size() > 1000) {
                DebugLog.reportIllegalState("LineWidths.size() is too long", "posY=" + posY + ", textToMeasure=" + text);
                break;
            }

            maxWidth = Math.max(lineWidth, maxWidth);

            pos = lineRange.end;
            // Skips only a single space after the line, so the next search starts on the following
            // character.
            if (pos < text.length() && text.charAt(pos) == ' ') pos++;

            // Stops once the number of lines reaches maxLineCount; -1 never matches.
            if (maxLineCount != -1 && lineStarts.size() >= maxLineCount) break;
        }

        if (size > gi) {

            // Sprites past the last placed glyph stay pooled but are hidden.
            for (int i = gi; i < size; i++) glyphSprites.get(i).setVisible(false);
        }

        shadowDirty = true;

        int align = alignment;
        if (align == -1) align = LINE_ALIGN_LEFT;
        
        if (align != LINE_ALIGN_LEFT) {

            // The extra start is added only here, so lineStarts has one end marker only when lines
            // are shifted.
            lineStarts.add(gi);
            int n = lineStarts.size() - 1;
            for (int i = 0; i < n; i++) {

                int s0 = lineStarts.get(i);
                int s1 = lineStarts.get(i+1);
                lineWidth = lineWidths.get(i);
                float dx;
                if (align == LINE_ALIGN_RIGHT) dx = -lineWidth;
                else {
                    dx = -lineWidth / 2;
                }

                for (int j = s0; j < s1; j++) {

                    TextureSprite ch = glyphSprites.get(j);
                    ch.setX((int) (ch.getX() + dx));
                }
            }
        }

        // The listener is called only when width or height actually changed.
        if (textWidth != maxWidth || textHeight != posY) {

            textWidth = maxWidth;
            textHeight = posY;
            if (listener != null) listener.dispatch(null);
        }
    }

    /**
     * Shows one shadow sprite per visible glyph, offset by the shadow's offsets and tinted with
     * its colour and alpha; with no shadow every shadow sprite is hidden.
     */
    private void updateShadow() {

        if (shadow == null) {

            int n = shadowSprites.size();
            for (int i = 0; i < n; i++) {

                TextureSprite s = shadowSprites.get(i);
                s.setVisible(false);
            }

            return;
        }

        int size = glyphSprites.size();
        int n = 0;
        for (int i = 0; i < size; i++) {

            TextureSprite gsprite = glyphSprites.get(i);
            // Counting stops at the first hidden sprite, which relies on update() hiding only the
            // tail of the list.
            if (!gsprite.isVisible()) break;

            n = n + 1;
        }

        int m = shadowSprites.size();
        for (int i = 0; i < n; i++) {

            TextureSprite gsprite = glyphSprites.get(i);
            TextureRegion texture = gsprite.getTexture();

            boolean addSprite = i >= m;
            if (addSprite) {

                TextureSprite spr = new TextureSprite(texture);
                shadowSprites.add(spr);

                if (spriteContainer == null) {

                    spriteContainer = new DisplayObjectContainer();
                    // The shadow container becomes child 0, ahead of lineContainer in the child
                    // list.
                    addChildAt(spriteContainer, 0);
                }

                spriteContainer.addChild(spr);
            }

            TextureSprite sh = shadowSprites.get(i);
            if (!addSprite) sh.setTexture(texture);

            sh.setX((gsprite.getX()) + shadow.offsetX);
            sh.setY((gsprite.getY()) + shadow.offsetY);
            sh.setScaleX(gsprite.getScaleX());
            sh.setScaleY(gsprite.getScaleY());
            sh.setColor(shadow.color);
            sh.setAlpha(shadow.alpha);

            sh.setVisible(true);
        }

        if (m > n) {

            for (int i = n; i < m; i++) {

                TextureSprite sh = shadowSprites.get(i);

                sh.setVisible(false);
            }
        }
    }

    /**
     * Example: colour 0xFF8000 gives 1.0, 128/255 and 0 in slots 4 to 6. Hidden sprites are
     * skipped because update() sets the transform again when it reuses them.
     */
    private void applyColorTransform2() {

        float[] c = colorTransform;
        int cl = super.getColor();
        c[4] = ((cl >>> 16) & 0xff) / 255f;
        c[5] = ((cl >> 8) & 0xff) / 255f;
        c[6] = ((cl) & 0xff) / 255f;

        int n = glyphSprites.size();
        for (int i = 0; i < n; i++) {

            TextureSprite gsprite = glyphSprites.get(i);
            if (!gsprite.isVisible()) continue;

            gsprite.setColorTransform(c);
        }
    }


    public void setMaxLineCount(int value) {

        if (maxLineCount == value) return;

        maxLineCount = value;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
    	
        if (value == null) {
        	DebugLog.failWithStack("text is null");
        	value = "";
        }

        // Setting the same text again keeps the current layout.
        if (CoreUtils.areEqual(text, value)) return;
        
        text = value;
        invalidate();
    }

    /**
     * Overrides the measured width until the next layout that finds a different size, and notifies
     * the listener.
     */
    public void setWidth(float value) {

        if (textWidth == value) return;

        textWidth = value;
        if (listener != null) listener.dispatch(null);
    }

    /**
     * Lays out first if anything changed, so the width reflects pending setters.
     */
    public float getWidth() {
        if (dirty)  {
            update();
            dirty = false;
        }

        return textWidth;
    }

    public void setHeight(float value) {

        if (textHeight == value) return;

        textHeight = value;
        if (listener != null) listener.dispatch(null);
    }

    public float getHeight() {
        
        if (dirty) {
            update();
            dirty = false;
        }

        return textHeight;
    }

    public void setMaxWidth(float value) {

        if (maxWidth == value) return;

        maxWidth = value;
        invalidate();
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getColor() {

        if (colorTransform == null) return 0xffffff;

        // Reverses applyColorTransform2: (int)(128/255 * 255) gives 128 again, so 0xFF8000 comes
        // back unchanged.
        int a = (int)(colorTransform[4] * 255) & 0xFF;
        int b = (int)(colorTransform[5] * 255)  & 0xFF;
        int c = (int)(colorTransform[6] * 255)  & 0xFF;

        return (a << 16) | (b << 8) | (c);

    }

    @Override
    public void setColor(int value) {

        // The transform is rebuilt only when the stored colour changes.
        if (super.getColor() == value) return;
        super.setColor(value);
        applyColorTransform2();

    }

    public void setShadow(Shadow value) {

        if (CoreUtils.areEqual(value, shadow)) return;

        shadow = value;
        // Only the shadow pass runs again; glyph layout is not marked dirty.
        shadowDirty = true;
    }

    public void setFiltering(int value) {
        filtering = value;
    }

    public void setLetterSpacing(float letterSpacing) {
        if (this.letterSpacing == letterSpacing) return;
        
        this.letterSpacing = letterSpacing;
        invalidate();
    }

    public Font getFont() {
        return fontManager.getFont(style);
    }

    public Vector<TextureSprite> getGlyphSprites() {
        return glyphSprites;
    }

    /**
     * Character indices into the text, start inclusive and end exclusive. One instance is shared
     * and overwritten by each line search.
     */
    protected static class LineRange {
        public int start;
        public int end;
    }

    public LineRange getLineRange() {
		return lineRange;
	}

	public Vector<Float> getLineWidths() {
		return lineWidths;
	}

	public Vector<Integer> getLineStarts() {
		return lineStarts;
	}

	public DisplayObjectContainer getLineContainer() {
		return lineContainer;
	}

	public FontManager getFontManager() {
		return fontManager;
	}

    public void setAlphaKey(String value) {
        setText(value);
    }

    public void setFontStyle(FontSpec style) {
        setStyle(style);
    }

    public void setTextFormat(FontSpec style) {
        setStyle(style);
    }

    /** A shadow given as index = colour, factor = alpha, scaleX and scaleY = offset. */
    public void setShadow(rs.lib.gl.display.ScaleParams params) {
        setShadow(new rs.lib.gl.display.Shadow(params.scaleX, params.scaleY, params.index, params.factor));
    }
}
