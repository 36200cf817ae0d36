/*
 * Gives a target's position and size one shared timing by fanning each progress value out to four
 * float property animators, each keeping its own start and end.
 */
package app.animation;

/**
 * Animates the 'x', 'y', 'width' and 'height' float properties of a target together.
 */
public class RectAnimator extends Tween {

    // animated properties
    private FloatPropertyAnimator xProperty;
    private FloatPropertyAnimator yProperty;
    private FloatPropertyAnimator widthProperty;
    private FloatPropertyAnimator heightProperty;

    /**
     * Each child reads its property's current value as its start, so without setStart the
     * animation begins from the target's present bounds, while every end stays 1 until setEnd is
     * called.
     */
    public RectAnimator(Object target) {
        xProperty = new FloatPropertyAnimator(target, "x");
        yProperty  = new FloatPropertyAnimator(target, "y");
        widthProperty = new FloatPropertyAnimator(target, "width");
        heightProperty = new FloatPropertyAnimator(target, "height");
    }

    @Override
    protected void applyValue (float v) {
        xProperty.setProgress(v);
        yProperty.setProgress(v);
        widthProperty.setProgress(v);
        heightProperty.setProgress(v);
    }

    public void setStart (float xStart, float yStart, float widthStart, float heightStart) {
        xProperty.setStartValue(xStart);
        yProperty.setStartValue(yStart);
        widthProperty.setStartValue(widthStart);
        heightProperty.setStartValue(heightStart);
    }

    public void setEnd (float xEnd, float yEnd, float widthEnd, float heightEnd) {
        xProperty.setEndValue(xEnd);
        yProperty.setEndValue(yEnd);
        widthProperty.setEndValue(widthEnd);
        heightProperty.setEndValue(heightEnd);
    }
}
