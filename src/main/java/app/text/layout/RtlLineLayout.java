/*
 * Lays out a text field's string right to left: it splits the text into lines, places one sprite
 * per glyph or ligature, then reorders each line's sprites by direction runs. The constructor
 * takes the owner's glyph sprite list, line starts, line widths, line range and line container
 * once, so both classes read and write the same objects. layout() calls findLineBreak repeatedly
 * to get each line's character range and builds direction runs while placing sprites. It then
 * positions the sprites from the last run to the first and reports the size through the owner's
 * textWidth, textHeight and shadowDirty fields.
 */
package app.text.layout;

import java.util.Vector;

import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;

public class RtlLineLayout {
	private StyledTextField textField;
	/**
	 * A copy of the owner's text that layout() takes at its start; findLineBreak reads only this
	 * field, so it depends on layout() having set it.
	 */
	private String text;
	private Vector<TextureSprite> glyphSprites;
	private Vector<Integer> lineStarts;
	private Vector<Float> lineWidths;
	private StyledTextField.LineRange lineRange;
	private DisplayObjectContainer lineContainer;
	// each entry: run type in the high 16 bits, run length in the low 16 bits
	private Vector<Integer> runs;
	
	/**
	 * The getters return the owner's own fields, so clearing or filling them here changes what
	 * StyledTextField and its shadow pass see.
	 */
	RtlLineLayout(StyledTextField textField) {
		this.textField = textField;
		glyphSprites = textField.getGlyphSprites();
		lineStarts = textField.getLineStarts();
		lineWidths = textField.getLineWidths();
		lineRange = textField.getLineRange();
		lineContainer = textField.getLineContainer();
		runs = new Vector<Integer>();
	}
	
	/**
	 * Skips leading spaces and newlines, then adds glyph advances until it reaches a newline or
	 * the total passes the owner's max width, and writes the line's start and exclusive end into
	 * range. Returns false when only spaces and newlines remain, which ends the loop in layout().
	 * Example: for "  ab" with start 0, the first loop moves start to 2.
	 */
	private boolean findLineBreak(int start, int end, Font font, StyledTextField.LineRange range) {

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
        Glyph glyph = null;
        float maxWidth = textField.getMaxWidth();

        for (int i = start; i < end; i++) {
        	
            char c = text.charAt(i);
            // At a newline the line ends just after the last character before it that is not a
            // space, carriage return or newline, so trailing whitespace is dropped.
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

            // Consecutive RTL letters are measured as one ligature glyph, and i jumps to the last
            // of them; a non-RTL or non-letter character ends the group.
            if (isRtl(c)) {
            	int j = i + 1;
            	while (j < end) {
            		char nextChar = text.charAt(j);
            		if (!isRtl(nextChar) || !Character.isLetter(nextChar)) break;
            		j++;
            	}
            	String ligature = text.substring(i, j);
            	glyph = font.getLigatureTable().getLigature(ligature);
            	i = j - 1;
            }
            else {
            	glyph = font.getGlyph(c);
            }
            	
            // A character or ligature with no glyph adds no width. A NaN max width means the line
            // never wraps.
            if (glyph == null) continue;
            width = glyph.advance;
            lineWidth += width;
            if (Float.isNaN(maxWidth) || lineWidth <= maxWidth) continue;

            // Over the limit, the line ends just before the last space after start. If there is no
            // such space the scan goes on, so the line ends at the next newline or at end.
            for (int c1 = i-1; c1 > start; c1--) {
                c = text.charAt(c1);
                if (' ' == c) {

                    range.start = start;
                    range.end = c1;
                    return true;
                }
            }
        }

        range.start = start;
        range.end = end;
        return true;
    }

	
	/**
	 * Rebuilds every line from nothing. It returns before touching any state if the font is
	 * unavailable. Otherwise the shared sprite list and the container are emptied first, so size
	 * is 0 and each placed glyph gets a new sprite.
	 */
	protected void layout() {
		text = textField.getText();
        Font font = textField.getFontManager().getFont(textField.style);
        if (font == null) return;
        LigatureTable ligatureTable = font.getLigatureTable();

        int l = text.length();
        lineStarts.clear();
        lineWidths.clear();
        glyphSprites.clear();
        lineContainer.removeChildren();
        
        float lineHeight = font.getLineHeight();
        float maxWidth = 0;
        int size = glyphSprites.size();
        int gi = 0;
        float posY = 0;
        int pos = 0;
        
        while (findLineBreak(pos, l, font, lineRange)) {
            // Records the glyph index of this line's first sprite; together with the entry added
            // after the loop, consecutive entries bound each line's sprites.
            lineStarts.add(gi);
            runs.clear();
            if (text.substring(lineRange.start, lineRange.end) == "") {
            	posY += lineHeight;
            	lineWidths.add(0f);
            	// Adding one steps over the character right after the line, such as the newline
            	// that ended it.
            	pos = lineRange.end + 1;
            	continue;
            }
            
            int i = lineRange.start;
            float lineWidth = 0;
            int prevRun = -1;
            int prevPrevRun = -1;
            int currRun = 0;
            int currRunLen = 0;
            int prevPrevRunLen = 0;
            int prevRunLen = 0;
            while (i < lineRange.end) {
                char c = text.charAt(i);
                int d = Character.getDirectionality(c);
                // Run types: 1 for characters outside the four right-to-left directionality
                // classes, 0 for those classes and for '%', and 2 for a space, which overrides
                // both.
                boolean isLtr = d != Character.DIRECTIONALITY_RIGHT_TO_LEFT && d != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC && d != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING && d != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE;
                isLtr = isLtr && c != "%".charAt(0);
                
                int run = isLtr ? 1 : 0;
	                
                if (c == ' ') run = 2;
	                
                // Until a glyph has been placed on this line, the current run takes the type of
                // the character being read.
                if (lineWidth == 0)
	                	currRun = run;
	                
                if (currRun != run) {
                	// an LTR run split by a single space run is merged back into one LTR run
                	if (currRun == 1 && prevRun == 2 && prevPrevRun == 1) {
                		// Example: the runs list ends with LTR 2 and space 1, and the current LTR
                		// run has 2 passes. Both entries are removed and 2 + 1 + 2 = 5 is added as
                		// one LTR run.
                		int size2 = runs.size();
                		runs.remove(size2-1);
                		runs.remove(size2-2);
                		currRunLen += prevRunLen+prevPrevRunLen;
                		// Clearing the history makes the merge check fail for the next change, so
                		// the merged run is not joined again with older runs.
                		prevPrevRunLen = -1;
                		prevRun = -1;
                	}
                	else {
                		prevPrevRunLen = prevRunLen;
                	}
                	runs.add(currRun << 16 | currRunLen);	
                	prevRunLen = currRunLen;
                	currRunLen = 0;
                	prevPrevRun = prevRun;
                	prevRun = currRun;
                	currRun = run;
                }
                
                // Run lengths count loop passes. Each pass places at most one sprite, even when a
                // ligature uses several characters.
                currRunLen++;
                
               	Glyph glyph;
	               	
               	// A ligature starts only at an RTL letter. It then takes every following RTL
               	// character, letter or not, up to the end of the whole text, and i is left on its
               	// last character.
               	if (isRtl(c) && Character.isLetter(c)) {
               		int j = i + 1;
	               	while (j < l && isRtl(text.charAt(j))) {
	               		j++;
	               	}
	               	String ligature = text.substring(i, j);
	               	glyph = ligatureTable.getLigature(ligature);
	               	i = j-1;
               	}
               	else {
               		glyph = font.getGlyph(c);
               	}
	               	
               	if (glyph != null) {
	               		
                   boolean addSprite = gi >= size;
                   if (addSprite) {
                       TextureSprite spr = new TextureSprite(glyph.texture, true);
                       spr.setFiltering(textField.filtering);
                       glyphSprites.add(spr);
                       lineContainer.addChild(spr);
                       size++;
                   }

                   TextureSprite gsprite = glyphSprites.get(gi);
                   if (!addSprite) {
                       gsprite.setTexture(glyph.texture);
                   }

                   // X briefly holds offsetX plus advance. The reordering pass reads it back as
                   // this glyph's width before it sets the real position.
                   gsprite.setX(glyph.offsetX + glyph.advance);
                   gsprite.setY((int) (posY - glyph.offsetY));
                   gsprite.setColorTransform(textField.colorTransform);
                   gsprite.setVisible(true);

                   lineWidth += glyph.advance;
                   gi++;
               	}
               	i++;
           }
            
            if (currRunLen > 0) {
            	// Closes the last run with the same merge rule; no history reset is needed because
            	// no runs follow.
            	if (currRun == 1 && prevRun == 2 && prevPrevRun == 1) {
            		int size2 = runs.size();
            		runs.remove(size2-1);
            		runs.remove(size2-2);
            		currRunLen += prevRunLen+prevPrevRunLen;
            	}
            	runs.add(currRun << 16 | currRunLen);
            }
            

            // lay the runs out from the last one; LTR runs keep their glyph order, others are reversed
            int lastGi = gi-1;
            int nRuns = runs.size();
            lineWidth = 0;
            for (i = 0; i < nRuns; i++) {
            	Integer run = runs.get(nRuns-i-1);
            	int type = run >> 16;
            	Integer runLen = run & 0xFFFF;
            	for (int j = 0; j < runLen; j++) {
            		// Example: runs RTL 3 (sprites 0 to 2), space 1 (sprite 3), LTR 2 (sprites 4
            		// and 5), with lastGi 5. The LTR run is placed first as 4, 5, then the space
            		// as 3, then the RTL run as 2, 1, 0, each at the width built up so far.
            		int gi2 = lastGi - (type == 1 ? runLen - j - 1 : j);
            		TextureSprite sprite = glyphSprites.get(gi2);
            		float spriteX = sprite.getX();
            		sprite.setX(lineWidth);
            		lineWidth += spriteX;
            	}
            	lastGi -= runLen;
            }
            posY += lineHeight;
            
            lineWidth = Math.abs(lineWidth);
            lineWidths.add(lineWidth);
            maxWidth = Math.max(lineWidth, maxWidth);

            pos = lineRange.end + 1;
        }
        // Width is the widest line. Height is the line height times the number of lines, including
        // lines that only advanced posY.
        textField.textWidth = maxWidth;
        textField.textHeight = posY;

        textField.shadowDirty = true;

        // This final entry bounds the last line's sprites.
        lineStarts.add(gi);
    }
	
	/**
	 * Returns true only for values inside the listed Arabic-script ranges.
	 */
	private boolean isRtl(int codePoint) {
	    if (codePoint >= 0x0600 && codePoint <= 0x06FF) return true; // Arabic
	    if (codePoint >= 0x0750 && codePoint <= 0x077F) return true;// Arabic Supplement
	    if (codePoint >= 0x08A0 && codePoint <= 0x08FF) return true; // Arabic Extended-A
	    if (codePoint >= 0xFB50 && codePoint <= 0xFDFF) return true;// Arabic Presentation Forms-A
	    if (codePoint >= 0xFE70 && codePoint <= 0xFEFF) return true; // Arabic Presentation Forms-B
	    if (codePoint >= 0x10A80 && codePoint <= 0x10A9F) return true; // Old North Arabian
	    if (codePoint >= 0x10A60 && codePoint <= 0x10A7F) return true; // Old South Arabian
	    if (codePoint >= 0x1EE00 && codePoint <= 0x1EEFF) return true; // Arabic Mathematical Alphabetic Symbols
	    if (codePoint >= 0xFB50 && codePoint <= 0xFDFF) return true; // Arabic Presentation Forms-A
	    return false;
	}
}
