/*
 * Cuts one texture region into three consecutive strips on the same base texture, either side by
 * side or stacked. The constructor does all the work and the getters return what it stored. The
 * first strip has the first size and the middle strip the middle size. The last strip gets
 * whatever the frame has left, which is also kept as the remainder.
 */
package rs.lib.gl.sprite;

import app.render.BaseTexture;
import app.render.TextureRegion;

import rs.lib.mp.display.Rectangle;
import rs.lib.util.CoreUtils;

public class SplitRegion {
    public static String HORIZONTAL = "horizontal";
    public static String VERTICAL = "vertical";
    private TextureRegion source;
    private float splitSize;
    private float remainder;
    private String direction;
    private TextureRegion firstPart;
    private TextureRegion lastPart;
    private TextureRegion middlePart;

    /**
     * Defaults the direction to HORIZONTAL; the second size is used as the middle strip's size.
     */
    public SplitRegion(TextureRegion source, float sizeFirst, float sizeSecond) {
        this(source, sizeFirst, sizeSecond, HORIZONTAL);
    }

    public String getDirection() {
        return this.direction;
    }

    public TextureRegion getFirstPart() {
        return this.firstPart;
    }

    public float getSplitSize() {
        return this.splitSize;
    }

    public TextureRegion getLastPart() {
        return this.lastPart;
    }

    public float getRemainder() {
        return this.remainder;
    }

    public TextureRegion getSource() {
        return this.source;
    }

    public TextureRegion getMiddlePart() {
        return this.middlePart;
    }

    /**
     * Both sizes are divided by the base texture's getHackScale() before use, so splitSize holds
     * the divided value. A direction matching neither HORIZONTAL nor VERTICAL under
     * CoreUtils.areEqual builds no parts, leaving them null and the remainder 0.
     */
    public SplitRegion(TextureRegion source, float sizeFirst, float sizeMiddle, String direction) {
        sizeFirst /= source.getBaseTexture().getHackScale();
        sizeMiddle /= source.getBaseTexture().getHackScale();
        this.source = source;
        this.splitSize = sizeFirst;
        this.direction = direction;

        Rectangle frame = source.getFrame();
        float x = frame.getX();
        float y = frame.getY();
        float width = frame.getWidth();
        float height = frame.getHeight();
        BaseTexture olTexture = source.getBaseTexture();
        if (CoreUtils.areEqual(direction, HORIZONTAL)) {
            Rectangle rect = new Rectangle(x, y, this.splitSize, height);
            this.firstPart = new TextureRegion(olTexture, rect);
            x += this.splitSize;
            rect = new Rectangle(x, y, sizeMiddle, height);
            this.middlePart = new TextureRegion(olTexture, rect);
            // Example: a frame 100 wide at x 0, with sizes 20 and 60 at scale 1, gives strips at x
            // 0, 20 and 80, and the last strip is 100 - 80 = 20 wide.
            this.remainder = (width - (this.splitSize + sizeMiddle));
            x += sizeMiddle;
            rect = new Rectangle(x, y, this.remainder, height);
            this.lastPart = new TextureRegion(olTexture, rect);
        } else if (CoreUtils.areEqual(direction, VERTICAL)) {
            Rectangle rect = new Rectangle(x, y, width, this.splitSize);
            this.firstPart = new TextureRegion(olTexture, rect);
            y += this.splitSize;
            rect = new Rectangle(x, y, width, sizeMiddle);
            this.middlePart = new TextureRegion(olTexture, rect);
            // Same layout along y: every strip keeps the full frame width, and the last strip gets
            // the height left after the first two.
            this.remainder = (height - (this.splitSize + sizeMiddle));
            y += sizeMiddle;
            rect = new Rectangle(x, y, width, this.remainder);
            this.lastPart = new TextureRegion(olTexture, rect);
        }
    }
}
