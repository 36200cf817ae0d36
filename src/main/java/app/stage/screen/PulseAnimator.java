/*
 * Scales a button up and back down in a repeating pulse driven by a ticker. start hooks the frame
 * signal and, once the button is added to the stage, centers its pivot so that scaling grows from
 * the middle. stop unhooks the frame listener and resets rotation and scale.
 */
package app.stage.screen;

import rs.lib.gl.control.Button2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

public class PulseAnimator {
    private Ticker ticker;

    public PulseAnimator(Ticker ticker, Button2 view) {
        this.view = view;
        this.ticker = ticker;
    }

    public void stop () {
        ticker.frameSignal.remove(enterFrameListener);
        view.setRotation(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    public void start () {
        view.getOnAddedToStage().add(addedListener);
        ticker.frameSignal.add(enterFrameListener);
    }

    /**
     * Runs once: it removes itself, validates the button so its size is known, then puts the pivot
     * at half the width and height.
     */
    private Listener addedListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            view.getIcon().setFiltering(2);
            view.getLabel().setFiltering(2);
            view.getOnAddedToStage().remove(this);
            view.validate();
            view.setPivotX(view.getWidth() / 2);
            view.setPivotY(view.getHeight() / 2);
        }
    };

    /**
     * Frames are skipped while the button is off stage and until it has a non-zero width, and time
     * does not advance on those frames.
     */
    private Listener enterFrameListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (view.getStage()==null) return;
            if (bounds==null) {
                if(view.getWidth()==0) return;
                bounds = new Rectangle();
                Rectangle rect = bounds;
                rect.setX(view.getX());
                rect.setY(view.getY());
                rect.setWidth(view.getWidth());
                rect.setHeight(view.getHeight());
            }
            time+=ticker.frameDelta;
            float period = 4000;
            // elapsed is the position inside a 4000-unit cycle, as a fraction from 0 up to just
            // under 1; at time 5000 it is 0.25.
            float elapsed = time%4000L/period;
            float alpha = 0;
            float phase = 0.3f;

            // Grow during the first phase, hold briefly, then shrink back
            if (elapsed<phase) {
                double tempAngle = (double) (elapsed/phase+1);
                alpha = (float) (0.5f + Math.cos(tempAngle*Math.PI) / 2);
            } else if (elapsed<0.35f) {
                alpha = 1;
            } else {
                // The fall is laid out over 0.7 of a cycle but only 0.65 remains, so alpha is
                // still about 0.01 when the cycle wraps back to 0.
                double tempAngle = (double) ((elapsed-0.35f)/0.7f+1);
                alpha = 1- (float) (0.5f + Math.cos(tempAngle*Math.PI)/2);
            }
            float max  = 1.2f;
            float min = 1f;
            // Scale runs from 1 to 1.2; at elapsed 0.25 alpha is about 0.93, so scale is about
            // 1.19.
            float scale = min +  (max-min)*alpha;
            view.setScaleX(scale);
            view.setScaleY(scale);

        }
    };
    private Button2 view;
    private long time = 0;
    private Rectangle bounds = null;


}
