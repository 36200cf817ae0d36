/*
 * Draws a three-part image: two fixed end caps and a middle stretched along the split direction,
 * so it resizes without distorting the caps. The constructor builds one TextureSprite per part,
 * places them in source-frame coordinates, and calls setSize with the frame scaled by scale, which
 * runs layout(). After that, layout() recomputes positions and scales from width and height each
 * time the size changes.
 */
package rs.lib.gl.display;

import app.render.TextureSprite;
import rs.lib.gl.sprite.SplitRegion;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.util.CoreUtils;

public class HorizontalSizeable extends SizeableImage {

	private SplitRegion layoutInfo;

	private float scale = 1;

	private DisplayObjectContainer leftPart;

	private DisplayObjectContainer rightPart;

	private DisplayObjectContainer middlePart;

	/**
	 * Unscaled length of the middle part along the split axis: the frame width minus splitSize and
	 * remainder for HORIZONTAL, or the frame height for VERTICAL.
	 */
	private float middleWidth;

	public HorizontalSizeable(SplitRegion layoutInfo) {
		this(layoutInfo, 1);
	}
	
	@Override
	protected void layout() {
		SplitRegion l = layoutInfo;
		
		Rectangle bitmapBounds = l.getSource().getFrame();

		float splitSize;
		float remainder;
		
		float scaleY;
		float scaleX;
		// When the direction is neither HORIZONTAL nor VERTICAL, neither branch runs and the parts
		// keep their current placement.
		if (CoreUtils.areEqual(l.getDirection(), SplitRegion.HORIZONTAL)) {
			splitSize = l.getSplitSize() * scale;
			remainder = l.getRemainder() * scale;
			scaleY = height / (bitmapBounds.getHeight() * scale);
			
			float leftPartScaleX = scale * 1;
			float leftPartScaleY = scale * scaleY;
			leftPart.setScaleX(leftPartScaleX);
			leftPart.setScaleY(leftPartScaleY);
			
			float middlePartX = splitSize;
			middlePart.setX(middlePartX);
			
			float middlePartWidth = width - splitSize - remainder;
			// The scale factors cancel, leaving the target middle length over middleWidth. Take
			// scale 1, frame width 100, splitSize 20 and remainder 30: middleWidth is 50, and at
			// width 200 the middle spans 150, scaleX is 3 and the right cap sits at 170.
			scaleX = middlePartWidth / (middleWidth * scale) * scale;
			middlePart.setScaleX(scaleX);
			middlePart.setScaleY(scale * scaleY);
			float rightPartX = width - remainder;
			rightPart.setX(rightPartX);
			rightPart.setScaleX(scale * 1);
			rightPart.setScaleY(scaleY * scale);
		} else if (CoreUtils.areEqual(l.getDirection(), SplitRegion.VERTICAL)) {
			splitSize = l.getSplitSize() * scale;
			remainder = l.getRemainder() * scale;
			scaleX = width / (bitmapBounds.getWidth() * scale);
			
			float leftPartScaleX = scale * scaleX;
			float leftPartScaleY = getScaleY() * scale;
			leftPart.setScaleX(leftPartScaleX);
			leftPart.setScaleY(leftPartScaleY);
			float middlePartScaleX = scale * scaleX;
			middlePart.setScaleX(middlePartScaleX);
			middlePart.setY(splitSize);
			float middlePartHeight = height - splitSize - remainder;
			scaleY = middlePartHeight / (middleWidth * scale) * scale;
			middlePart.setScaleY(scaleY);
			float rightPartY = height - remainder;
			rightPart.setY(rightPartY);
			
			float rightPartScaleX = scaleX * scale;
			float rightPartScaleY = scale * 1;
			rightPart.setScaleX(rightPartScaleX);
			rightPart.setScaleY(rightPartScaleY);
		}
	}

	public HorizontalSizeable(SplitRegion layoutInfo, float scale) {
		super();
		this.layoutInfo = layoutInfo;
		this.scale = scale;

		leftPart = new TextureSprite(layoutInfo.getFirstPart());
		rightPart = new TextureSprite(layoutInfo.getLastPart());
		middlePart = new TextureSprite(layoutInfo.getMiddlePart());

		addChild(leftPart);
		addChild(rightPart);
		addChild(middlePart);

		float splitSize = layoutInfo.getSplitSize();
		float remainder = layoutInfo.getRemainder();
		
		Rectangle bitmapBounds = this.layoutInfo.getSource().getFrame();
		
		if (CoreUtils.areEqual(layoutInfo.getDirection(), SplitRegion.HORIZONTAL)) {
			middleWidth = bitmapBounds.getWidth() - splitSize - remainder;
			float rightPartX = middleWidth + splitSize;
			rightPart.setX(rightPartX);
			
			float middlePartX = splitSize;
			middlePart.setX(middlePartX);
		} else if (CoreUtils.areEqual(layoutInfo.getDirection(), SplitRegion.VERTICAL)) {
			middleWidth = bitmapBounds.getHeight() - splitSize - remainder;
			float rightPartY = middleWidth + splitSize;
			rightPart.setY(rightPartY);
			
			float middlePartY = splitSize;
			middlePart.setY(middlePartY);
		}

		// The children must already exist here, because setSize runs layout().
		setSize(bitmapBounds.getWidth() * scale, bitmapBounds.getHeight() * scale);
	}
}
