/*
 * Lays out an optional icon followed by a text field in a LinearCellLayout set to alignment 2. The
 * layout is created in the constructor, so the spacing setters can cast it. setText skips
 * unchanged text and invalidates so the row is laid out again.
 */
package rs.lib.gl.control;

import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.util.CoreUtils;

public class TooltipContent extends LayoutContainer {	
	private StyledTextField txt;
	
	public TooltipContent(StyledTextField txt){
		this(null, txt);
	}
	
	/**
	 * Despite its name this sets the spacing between icon and text, the same as setSpacing and
	 * setGap.
	 */
	public void setIconScale(float v){
		((LinearCellLayout)this.layoutAlgorithm).setSpacing(v);
	}
	
	public StyledTextField getTxt() {
		return txt;
	}
	
	public TooltipContent (TextureSprite icon, StyledTextField txt) {
		super(new LinearCellLayout());
		
		((LinearCellLayout)this.layoutAlgorithm).setAlignment(2);
		if (icon != null) addChild(icon);
		addChild(txt);
		this.txt = txt;
		
		
	}
	
	public void setText(String text) {
		if (CoreUtils.areEqual(this.txt.getText(), text)) return;
		this.txt.setText(text);
		invalidate();
	}

	public void setSpacing(float v){
		((LinearCellLayout)this.layoutAlgorithm).setSpacing(v);
	}

	public void setGap(float v){
		setSpacing(v);
	}
}
