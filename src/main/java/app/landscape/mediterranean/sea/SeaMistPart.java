/*
 * Rocks each child clip of masts_mc with its own phase and speed while the wind blows. On attach
 * it wraps every child in a MastSprite that stores its base Y, a random phase and a speed up to
 * 25% above baseSpeed. A 33 ms timer then swings each sprite's rotation and bobs its Y by a sine
 * of the phase. Wind sets the swing amplitude and whether the timer runs, and light changes
 * re-tint all masts.
 */
package app.landscape.mediterranean.sea;

import app.core.DebugLog;
import app.render.DisplayUtil;
import app.render.ThreadStage;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SeaMistPart extends LandscapePart {

    private float baseSpeed = 1;
    private MastSprite[] masts;
    private Timer tickTimer = new Timer(33);
    private Listener<Event> tickListener = new Listener<Event>() {
        public void onEvent(Event e) {
            for (int i = 0; i < masts.length; i++) {
                MastSprite m = masts[i];
                // The step is divided by DebugLog.uiScale; the phase jumps back to 0 once it
                // passes 2π.
                m.angle += m.speed / DebugLog.uiScale;
                if (m.angle > Math.PI * 2) m.angle = 0;

                DisplayObject dob = m.sprite;
                // Amplitude is in degrees and is converted to radians, so with an amplitude of 3
                // the mast swings between -3 and 3 degrees.
                dob.setRotation((float) (m.amplitude * Math.sin(m.angle) / 180 * Math.PI));
                // The bob goes at most 2 units above or below the stored base Y.
                dob.setY((float) (m.baseY + Math.sin(m.angle) * 2));
            }
        }
    };

    public SeaMistPart() {
        super("masts_mc");
        // About 2 degrees of phase per tick in radians, which at 33 ms per tick is roughly one
        // full sway every 3.5 seconds.
        baseSpeed = 0.034906585f; // 2deg
        masts = new MastSprite[0];
    }

    private void update() {
        // For example, a 2D wind speed of -6 gives an amplitude of 3 degrees.
        float amplitude = Math.abs(stageModel.getWindSpeed2d()) / 2;

        for (int i = 0; i < masts.length; i++) {
            masts[i].amplitude = amplitude;
        }

        updateLight();
        updateTimerState();
    }

    private void updateLight () {
        // A shared temporary buffer is filled and applied right away, and is not kept.
        float [] ctv = ThreadStage.Companion.getInstance().getTempColorTransform();
        // Masts are tinted for the distance at steepXPositions[0], the nearest route.
        stageModel.findColorTransform(ctv, SeaLandscapePart.steepXPositions[0]);
        for (int i = 0; i < masts.length; i++) {
            DisplayUtil.applyColorTransform(masts[i].sprite, ctv);
        }
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer container = this.getContentContainer();
        int n = container.getChildren().size();
        // One entry for each child of the content container, in child order.
        masts = new MastSprite[n];

        for (int i = 0; i < n; i++) {
            DisplayObject dob = container.getChildAt(i);
            MastSprite m = new MastSprite(dob);
            m.baseY = dob.getY();
            m.angle = (float) (Math.random() * Math.PI * 2);
            // Speed lies between baseSpeed and 1.25 times baseSpeed, so masts drift out of sync.
            double v = baseSpeed * (1 + Math.random() / 4);
            m.speed = (float)v;
            masts[i] = m;
        }

        update();
        tickTimer.getTickEvent().add(tickListener);
    }

    protected void doDetach() {
        // With an empty array, any tick that still arrives does nothing.
        masts = new MastSprite[0];
        tickTimer.getTickEvent().remove(tickListener);
    }

    @Override
    protected void doPlay(boolean isPlay) {
        updateTimerState();
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        // A weather change can change the wind, so it redoes amplitude, tint and timer state,
        // while a light change only re-tints.
        if (delta.all) update();
        else if (delta.weather) update();
        else if (delta.light) updateLight();
    }

    private void updateTimerState () {
        boolean isPlay = isPlay();
        float v = stageModel.getWindSpeed2d();
        // The masts move only when playing and the absolute wind speed is above 2; otherwise they
        // hold their last pose.
        boolean tick = isPlay && Math.abs(v) > 2;
        tickTimer.setRunning(tick);
    }
}
