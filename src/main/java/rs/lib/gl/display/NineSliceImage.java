/*
 * Draws a nine-slice image. The four corners keep their scaled size, the top and bottom edges
 * stretch horizontally, the left and right edges stretch vertically, and the center stretches both
 * ways. The constructor stores the texture frame and slice rectangle already multiplied by scale.
 * layout() runs through SizeableImage on each size change and places the nine sprites from those
 * values and the current width and height; no layout happens until a size is set. The replace
 * methods swap one corner for a sprite showing the center texture.
 */
package rs.lib.gl.display;

import app.render.TextureSprite;
import rs.lib.gl.sprite.NineSlice;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;

public class NineSliceImage extends SizeableImage {
	private float scale = 1;
	private DisplayObjectContainer topLeft;
	private DisplayObjectContainer topEdge;
	private DisplayObjectContainer topRight;
	private DisplayObjectContainer leftEdge;
	private DisplayObjectContainer center;
	private DisplayObjectContainer rightEdge;
	private DisplayObjectContainer bottomLeft;
	private DisplayObjectContainer bottomEdge;
	private DisplayObjectContainer bottomRight;
	private float totalWidth;
	private float totalHeight;
	/**
	 * Slice rectangle in scaled units; its x and y are where the stretchable middle column and row
	 * start.
	 */
	private Rectangle sliceRect;

	public NineSliceImage(NineSlice slice) {
		this(slice, 1);
	}

	public NineSliceImage(NineSlice slice, float scale) {
		super();
		this.scale = scale;
		
		topLeft = new TextureSprite(slice.getTopLeft());
		topEdge = new TextureSprite(slice.getTopCenter());
		topRight = new TextureSprite(slice.getTopRight());
		leftEdge = new TextureSprite(slice.getMiddleLeft());
		center = new TextureSprite(slice.getCenter());
		center.name = "middleCenter";
		rightEdge = new TextureSprite(slice.getMiddleRight());
		bottomLeft = new TextureSprite(slice.getBottomLeft());
		bottomEdge = new TextureSprite(slice.getBottomCenter());
		bottomRight = new TextureSprite(slice.getBottomRight());
		
		Rectangle bitmapBounds = slice.getTexture().getFrame();
		totalWidth = bitmapBounds.getWidth() * scale;
		totalHeight = bitmapBounds.getHeight() * scale;
		
		addChild(topLeft);
		addChild(topEdge);
		addChild(topRight);
		addChild(leftEdge);
		addChild(center);
		addChild(rightEdge);
		addChild(bottomLeft);
		addChild(bottomEdge);
		addChild(bottomRight);
		
		Rectangle rect = slice.getRect();
		sliceRect = new Rectangle(rect.getX() * scale, rect.getY() * scale, rect.getWidth() * scale, rect.getHeight() * scale);
	}
	
	@Override
	protected void layout() {
		Rectangle s = sliceRect;
		// Take scale 1, a 60 by 60 frame and slice (20, 20, 20, 20), sized to 100 by 80:
		// middleWidth is 60 and scaleX 3, middleHeight is 40 and scaleY 2, the right column sits
		// at x 80 and the bottom row at y 60.
		float middleWidth = width - (totalWidth - s.getWidth());
		float middleHeight = height - (totalHeight - s.getHeight());
		float scaleX = middleWidth / s.getWidth();
		float scaleY = middleHeight / s.getHeight();
		
		// Width of the right column; it stays fixed, so that column is anchored to the right edge.
		float topRightEdgeGap = totalWidth - (s.getX() + s.getWidth());
		topLeft.setScaleX(scale * 1);
		topLeft.setScaleY(scale * 1);
		topEdge.setX(s.getX());
		topEdge.setScaleX(scaleX * scale);
		topEdge.setScaleY(scale * 1);
		float topRightX = width - topRightEdgeGap;
		topRight.setX(topRightX);
		topRight.setScaleX(scale * 1);
		topRight.setScaleY(scale * 1);
		float leftEdgeY = s.getY();
		leftEdge.setY(leftEdgeY);
		leftEdge.setScaleX(scale * 1);
		leftEdge.setScaleY(scale * scaleY);
		float centerX = s.getX();
		center.setX(centerX);
		float centerY = s.getY();
		center.setY(centerY);
		float centerScaleX = scale * scaleX;
		center.setScaleX(centerScaleX);
		float centerScaleY = scale * scaleY;
		center.setScaleY(centerScaleY);
		float rightEdgeX = width - topRightEdgeGap;
		rightEdge.setX(rightEdgeX);
		rightEdge.setY(s.getY());
		rightEdge.setScaleX(scale * 1);
		float rightEdgeScaleY = scaleY * scale;
		rightEdge.setScaleY(rightEdgeScaleY);
		float bottomY = height - (totalHeight - (s.getY() + s.getHeight()));
		bottomLeft.setX(0);
		bottomLeft.setY(bottomY);
		bottomLeft.setScaleX(scale * 1);
		bottomLeft.setScaleY(scale * 1);
		bottomEdge.setY(bottomY);
		bottomEdge.setX(s.getX());
		
		float bottomEdgeScaleX = scaleX * scale;
		bottomEdge.setScaleX(bottomEdgeScaleX);
		bottomEdge.setScaleY(scale * 1);
		
		float bottomRightX = width - topRightEdgeGap;
		bottomRight.setX(bottomRightX);
		float bottomRightY = bottomY;
		bottomRight.setY(bottomRightY);
		bottomRight.setScaleX(scale * 1);
		bottomRight.setScaleY(scale * 1);
	}
	
	/**
	 * The replacement is sized to the old corner's texture frame and added as the last child, and
	 * layout() later sets its position and scale through the field. Both the corner and the center
	 * must be TextureSprites for the casts. A repeated call measures the center texture, since the
	 * corner then shows it.
	 */
	public void replaceBottomLeft () {
		Rectangle bounds = ((TextureSprite)bottomLeft).getTexture().getFrame();
		removeChild(bottomLeft);
		TextureSprite sprite = new TextureSprite(((TextureSprite)center).getTexture());
		sprite.setSize(bounds.getWidth(), bounds.getHeight());
		bottomLeft = sprite;
		addChild(sprite);
	}
	
	public void replaceTopLeft () {
		Rectangle bounds = ((TextureSprite)topLeft).getTexture().getFrame();
		removeChild(topLeft);
		TextureSprite sprite = new TextureSprite(((TextureSprite)center).getTexture());
		sprite.setSize(bounds.getWidth(), bounds.getHeight());
		topLeft = sprite;
		addChild(sprite);
	}
	
	public void replaceTopRight () {
		Rectangle bounds = ((TextureSprite)topRight).getTexture().getFrame();
		removeChild(topRight);
		TextureSprite sprite = new TextureSprite(((TextureSprite)center).getTexture());
		sprite.setSize(bounds.getWidth(), bounds.getHeight());
		topRight = sprite;
		addChild(sprite);
	}
}
