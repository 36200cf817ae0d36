/*
 * Moves a target's two coordinates with one timing by fanning each progress value out to two float
 * property animators, each with its own start and end.
 */
package app.animation;

/**
 * Animates the 'x' and 'y' float properties of a target together.
 */
public class PointAnimator extends Tween {

    // animated properties
    private FloatPropertyAnimator xProperty;
    private FloatPropertyAnimator yProperty;

    public PointAnimator (Object target) {
        xProperty = new FloatPropertyAnimator(target, "x");
        yProperty  = new FloatPropertyAnimator(target, "y");
    }

    @Override
    protected void applyValue (float v) {
        // The value here has already passed through this animator's interpolator and becomes each
        // child's progress.
        xProperty.setProgress(v);
        yProperty.setProgress(v);
    }

    public void setStart (float xStart, float yStart) {
        xProperty.setStartValue(xStart);
        yProperty.setStartValue(yStart);
    }

    public void setEnd (float xEnd, float yEnd) {
        xProperty.setEndValue(xEnd);
        yProperty.setEndValue(yEnd);
    }

}
