/*
 * Cuts one texture region into a 3x3 grid of sub-regions so that a rectangle's corners and edges
 * keep their size while its middle can stretch. The constructor does all the work. It copies the
 * stretch rectangle and divides it by the base texture's getHackScale() value. It then walks the
 * frame row by row, left to right, building nine regions on the same base texture. The getters
 * only return what the constructor stored.
 */
package rs.lib.gl.sprite;

import app.render.BaseTexture;
import app.render.TextureRegion;

import rs.lib.mp.display.Rectangle;

public class NineSlice {
    private TextureRegion texture;
    private Rectangle rect;
    private TextureRegion topLeft;
    private TextureRegion topCenter;
    private TextureRegion topRight;
    private TextureRegion middleLeft;
    private TextureRegion center;
    private TextureRegion middleRight;
    private TextureRegion bottomLeft;
    private TextureRegion bottomCenter;
    private TextureRegion bottomRight;

    public TextureRegion getBottomCenter() {
        return this.bottomCenter;
    }

    public TextureRegion getBottomLeft() {
        return this.bottomLeft;
    }

    public TextureRegion getBottomRight() {
        return this.bottomRight;
    }

    public TextureRegion getCenter() {
        return this.center;
    }

    public TextureRegion getMiddleLeft() {
        return this.middleLeft;
    }

    public TextureRegion getMiddleRight() {
        return this.middleRight;
    }

    public Rectangle getRect() {
        return this.rect;
    }

    public TextureRegion getTexture() {
        return this.texture;
    }

    public TextureRegion getTopCenter() {
        return this.topCenter;
    }

    public TextureRegion getTopLeft() {
        return this.topLeft;
    }

    public TextureRegion getTopRight() {
        return this.topRight;
    }

    /**
     * The scale rectangle is relative to the frame. Its x and y become the widths of the left
     * column and top row, and its width and height become those of the stretched column and row.
     * It is copied first, so dividing by the hack scale leaves the caller's rectangle unchanged.
     */
    public NineSlice(TextureRegion region, Rectangle scale) {
        this.texture = region;
        this.rect = new Rectangle(scale.getX(), scale.getY(), scale.getWidth(), scale.getHeight());
        float htxScale = region.getBaseTexture().getHackScale();
        this.rect.setX(this.rect.getX() / htxScale);
        this.rect.setY(this.rect.getY() / htxScale);
        this.rect.setWidth(this.rect.getWidth() / htxScale);
        this.rect.setHeight(this.rect.getHeight() / htxScale);
        Rectangle frame = region.getFrame();
        BaseTexture texture = region.getBaseTexture();

        float frameLeft = frame.getX();
        float frameTop = frame.getY();
        float frameWidth = frame.getWidth();
        float frameHeight = frame.getHeight();

        float scaleLeft = this.rect.getX();
        float scaleTop = this.rect.getY();
        float scaleWidth = this.rect.getWidth();
        float scaleHeight = this.rect.getHeight();

        // The right column and bottom row take whatever the frame has left. Example with scale 1:
        // a frame 100x60 and scale rect (10, 8, 80, 40) give frameRight 100 - 90 = 10 and
        // frameBottom 60 - 48 = 12. The columns are then 10, 80 and 10 wide, and the rows 8, 40
        // and 12 high.
        float frameRight = frameWidth - (scaleLeft + scaleWidth);
        float frameBottom = frameHeight - (scaleTop + scaleHeight);

        float x = frameLeft;
        float y = frameTop;
        float w = scaleLeft;
        float h = scaleTop;
        this.topLeft = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = scaleWidth;
        this.topCenter = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = frameRight;
        this.topRight = new TextureRegion(texture, new Rectangle(x, y, w, h));

        // Each new row resets x to the frame's left edge and moves y down by the previous row's
        // height.
        x = frameLeft;
        y += h;
        w = scaleLeft;
        h = scaleHeight;
        this.middleLeft = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = scaleWidth;
        this.center = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = frameRight;
        this.middleRight = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x = frameLeft;
        y += h;
        w = scaleLeft;
        h = frameBottom;
        this.bottomLeft = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = scaleWidth;
        this.bottomCenter = new TextureRegion(texture, new Rectangle(x, y, w, h));

        x += w;
        w = frameRight;
        this.bottomRight = new TextureRegion(texture, new Rectangle(x, y, w, h));
    }
}
