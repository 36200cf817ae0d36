/*
 * Plays a one-shot animation of a StyledTextField, added hidden to the parent at construction.
 * start sets colour, alpha and pivot, then hooks a 16 ms Timer. Each tick shows the field at x,y,
 * scales it from startScale toward endScale and fades it in then out. halfwayEvent fires once per
 * start when progress passes 0.4, and finishedEvent fires after the timer stops and the field
 * leaves the parent.
 */
package app.view;

import app.events.Signal;
import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.Behavior;

public class HeroAnimation {
    private Timer ticker;
    private StyledTextField hero;
    private DisplayObjectContainer parent;
    // args
    public int tint = 0xffffff;
    public float alpha = 1f;
    public float x = 200;
    public float y = 200;
    // internal
    private long lastFrameTime;
    private long startTime;
    private float progress;
    private boolean halfwayReached;
    // options
    private long durationMs = 1000L;
    private float startScale = 1f;
    private float endScale = 2f;
    /**
     * Read only in start; any other value leaves the pivot Y as it was.
     */
    public static int PIVOT_CENTER = 0;
    public static int PIVOT_TOP = 1;
    public static int PIVOT_BOTTOM = 2;
    private int pivotMode = PIVOT_CENTER;

    public Signal finishedEvent = new Signal();
    public Signal halfwayEvent = new Signal();

    public HeroAnimation(Behavior behavior, DisplayObjectContainer parent) {
        this.parent = parent;

        ticker = new Timer(16L);
        FontSpec fontSpec = behavior.getFontSpec();
        hero = new StyledTextField(fontSpec);
        hero.setInteractive(false);
        hero.name = "hero";
        hero.alignment = 0;
        hero.setVisible(false);
        hero.setFiltering(2);
        hero.setText("This is a test");
        parent.addChild(hero);
    }

    /**
     * progress is the time since start divided by durationMs, so with 1000 ms, 500 ms in gives
     * 0.5. Scale and duration are read here each tick.
     */
    private Listener frameListener = new Listener<Event>() {
        public void onEvent(Event e) {
            hero.setVisible(true);
            long now = System.currentTimeMillis();
            long elapsed = now - lastFrameTime;
            lastFrameTime = now;
            progress = (float)(now - startTime) / durationMs;
            // On the tick past the end, finish runs first and the rest of the tick still sets
            // alpha 0 and the end scale.
            if (progress > 1) {
                progress = 1;
                finish();
            }

            // fade in until 0.2, fade out after 0.4
            float a = 1;
            if (progress < 0.2f) {
                // Progress 0.1 gives a = 1 - 0.1/0.2 = 0.5; between 0.2 and 0.4 a stays 1;
                // progress 0.7 gives 1 - 0.3/0.6 = 0.5.
                a = 1f - (0.2f - progress) / 0.2f;
            }
            else if (progress > 0.4f) {
                if (!halfwayReached) {
                    halfwayReached = true;
                    halfwayEvent.dispatch(null);
                }
                a = 1f - (progress - 0.4f) / 0.6f;
            }

            a = Math.max(0, Math.min(1, a));
            hero.setAlpha(alpha * a);

            float dx = x;
            float dy = y;
            // With scale 1 to 2 at progress 0.5, s = 1.5 * 0.35 = 0.525; the 0.35 factor applies
            // to every scale.
            float s = startScale + (endScale - startScale) * progress;
            s *= 0.35f;

            hero.setX(dx);
            hero.setY(dy);
            hero.setScaleX(s);
            hero.setScaleY(s);
        }
    };

    private void finish() {
        ticker.getEvent().removeListener(frameListener);
        ticker.stop();
        if (!hero.isDisposed()) {
            parent.removeChild(hero);
        }
        finishedEvent.dispatch(null);
    }

    public void start() {
        // Reset so each start can fire halfwayEvent again.
        halfwayReached = false;

        float capHeight = hero.getWidth();
        float height = hero.getHeight();
        hero.setColor(tint);
        hero.setAlpha(alpha);
        // The pivot is set from the text size as it is at start, so text changed later keeps the
        // old pivot.
        hero.setPivotX(hero.getWidth() / 2);
        if (pivotMode == PIVOT_CENTER) {
            hero.setPivotY(hero.getHeight() / 2);
        }
        else if (pivotMode == PIVOT_TOP) {
            hero.setPivotY(0);
        }
        else if (pivotMode == PIVOT_BOTTOM) {
            hero.setPivotY(hero.getHeight());
        }

        ticker.getEvent().add(frameListener);
        // Both times are taken just before the timer starts, so progress counts from here.
        this.lastFrameTime = System.currentTimeMillis();
        this.startTime = System.currentTimeMillis();
        this.ticker.start();
    }

    public StyledTextField getHero() {
        return hero;
    }

    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    public void setPivotMode(int pivotMode) {
        this.pivotMode = pivotMode;
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setStartScale(float startScale) {
        this.startScale = startScale;
    }
}
