/*
 * A gradient stop whose alpha starts at 1 through the two-argument GradientStop constructor.
 */
package app.core.color.gradient;

/**
 * An opaque gradient stop.
 */
public class ColorStop extends GradientStop {
    public ColorStop(int color, float position) {
        super(color, position);
    }
}
