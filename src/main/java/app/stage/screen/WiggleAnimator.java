/*
 * Rotates a button around its center in a repeating 3000-unit cycle driven by a ticker, with a
 * short shake at the start of most cycles and a full spin on every tenth. start hooks the frame
 * signal and centers the pivot once the button is on stage; stop unhooks the frame listener and
 * resets only the rotation.
 */
package app.stage.screen;

import rs.lib.gl.control.Button2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

public class WiggleAnimator {
    private Ticker ticker;

    public WiggleAnimator(Ticker ticker, Button2 view) {
        this.view = view;
        this.ticker = ticker;
    }

    public void stop () {
        ticker.frameSignal.remove(enterFrameListener);
        view.setRotation(0);
    }

    public void start () {
        view.getOnAddedToStage().add(addedListener);
        ticker.frameSignal.add(enterFrameListener);
    }

    /**
     * Runs once, removing itself, and validates the button so that the pivot lands at half its
     * measured size.
     */
    private Listener addedListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            view.getOnAddedToStage().remove(this);
            view.validate();
            view.setPivotX(view.getWidth() / 2);
            view.setPivotY(view.getHeight() / 2);
        }
    };

    private Listener enterFrameListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (view.getStage()==null) return;

            time+=ticker.frameDelta;
            float period = 3000;
            // Only the first 0.2 of each cycle moves. For example, time 27300 gives cycle 9 and
            // elapsed 0.1, so that cycle spins and the button is at 180 degrees.
            float elapsed = time%3000L/period;
            long num = (long)(time/period);
            float phase = 0.2f;
            if (elapsed<=phase) {
                double degrees =0;
                // Every tenth cycle spins a full turn, the others shake
                if (num%10==9) {
                    degrees = elapsed/phase*1*360;
                } else {

                    // The sine argument runs from 0 to 20 radians, which is about three swings of
                    // up to 15 degrees.
                    degrees = 15 * Math.sin(elapsed / phase * 20);
                }
                // Degrees are converted to radians for setRotation.
                float rotAngle  = (float) (degrees*Math.PI/180);
                view.setRotation(rotAngle);
            } else {
                view.setRotation(0);
            }
        }
    };
    private Button2 view;
    private long time = 0;


}
