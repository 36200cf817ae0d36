/*
 * Turns touch movement into inertial scrolling. onDown starts a fresh sample list, and onMove
 * appends each move's distance along the main axis with the time since the previous sample.
 * startFling turns the recent samples into a velocity, caps it and starts a timer. Each tick then
 * decays the velocity in steps and dispatches each step's travel as an InertiaEvent through
 * dispatcher, until the velocity drops below a threshold or reset stops the timer.
 */
package app.touch;

import android.view.MotionEvent;

import java.util.ArrayList;

import app.core.DisplayInfo;
import app.events.Signal;

import rs.lib.gl.control.FlingSample;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

public class FlingTracker {

    public static class InertiaEvent extends Event {
        public float delta;

        public InertiaEvent(float d) {
            super("inertia");
            delta = d;
        }
    }

    public Signal dispatcher = new Signal();

    /**
     * When vertical, the event's y is stored as the point's x, so the rest of the code only reads
     * x.
     */
    private boolean horizontal = true;

    private float velocity = 0;
    private float stopThreshold = 0.0001f;
    private float maxVelocity = 0.1f;
    private long lastTime = -1;
    private String orientation = "horizontal";

    private ArrayList<FlingSample> samples;

    private Timer ticker;

    public FlingTracker() {
        ticker = new Timer(16);
        ticker.getOnTick().add(frameListener);
    }

    public float computeVelocity() {
        long time = System.currentTimeMillis();

        // Only samples from the last 150 ms count, and older ones are removed from the list
        // itself.
        while (samples.size() != 0 && time - samples.get(0).time >= 150) {
            samples.remove(0);
        }

        if (samples.size() == 0) {
            return 0;
        }

        long distance = 0;
        long duration = 0;

        for (int i=0; i<samples.size(); i++) {
            FlingSample sample = samples.get(i);
            distance += sample.distance;
            duration += sample.duration;
        }

        // Less than 20 ms of movement in total yields no fling.
        if (duration < 20) {
            return 0;
        }

        // Total distance is divided by originalDpi and by the total milliseconds; frameListener
        // multiplies by originalDpi again to get the travel per step.
        return (float)distance / DisplayInfo.originalDpi / duration;
    }

    public void onDown(MotionEvent event) {
        samples = new ArrayList<FlingSample>();
        Point2 point = new Point2(horizontal ? event.getX() : event.getY(), horizontal ? event.getY() : event.getX());
        long t = System.currentTimeMillis();
        samples.add(new FlingSample(t, point));
    }

    public void onMove(MotionEvent event) {

        if (samples == null) {
            return;
        }

        long t = System.currentTimeMillis();

        Point2 point = new Point2(horizontal ? event.getX() : event.getY(), horizontal ? event.getY() : event.getX());
        FlingSample sample = new FlingSample(t, point);

        FlingSample last = samples.get(samples.size() - 1);

        if (last == null) {
            return;
        }

        // Only the change along the main axis is kept, and duration is the gap since the previous
        // sample.
        sample.distance = point.getX() - last.point.getX();
        sample.duration = t - last.time;

        samples.add(sample);
    }

    public void onUp(MotionEvent event) {

    }

    public void onCancel(MotionEvent event) {

    }

    public void startFling() {
        if (samples == null) {
            return;
        }

        velocity = computeVelocity();
        // Only values above maxVelocity are clamped.
        if (velocity > maxVelocity) {
            velocity = maxVelocity;
        }
        // This sets the time base for the first tick's step count.
        lastTime = System.currentTimeMillis();
        ticker.start();
    }

    public void reset() {
        velocity = 0;
        ticker.stop();
    }

    public void dispose() {
        ticker.getOnTick().removeListener(frameListener);
        ticker.stop();
        ticker = null;
    }

    public void setOrientation (String orientation) {
        if (CoreUtils.areEqual(this.orientation, orientation)) return;
        this.orientation = orientation;
        horizontal = !CoreUtils.areEqual(orientation, "vertical");
    }

    // Advances the inertia in fixed ~16.7 ms steps for the time elapsed since the last tick
    private Listener<Event> frameListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            long time = System.currentTimeMillis();

            long dt = time - lastTime;

            lastTime = time;

            // For example, 40 ms since the last tick gives round(2.4) = 2 steps, while a gap under
            // about 8.3 ms gives 0 steps but still advances lastTime.
            int dtMultiplier = Math.round(dt / 16.666666f);

            for (int i=0; i<dtMultiplier; i++) {
                float d = velocity * DisplayInfo.originalDpi * 16.666666f;

                // Each step keeps 95 percent of the velocity, so starting from the 0.1 cap it
                // takes about 135 steps, roughly 2.25 s, to fall under 0.0001.
                velocity *= 0.95f;

                // The check runs after the decay, so the step that crosses the threshold
                // dispatches nothing.
                if (Math.abs(velocity) < stopThreshold) {
                    ticker.stop();
                    return;
                }

                InertiaEvent ev = new InertiaEvent(d);
                dispatcher.dispatch(ev);
            }
        }
    };
}
