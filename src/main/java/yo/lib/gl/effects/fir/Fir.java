/*
 * Animates a fir tree built from a display container. A stick sways the whole container with a
 * force derived from the wind. Each branch child becomes a FirSpray that swings on its own sine
 * phase on every ticker tick. Children named "garland" (the first one only) and "trunk", and those
 * whose names start with "snow", are handled apart from the branches. setPlay starts and stops the
 * tick listener and the garlands, setWindSpeedMs sets the swing factors and the stick target, and
 * updateLight tints the trunk, snow, branches and garlands with the given matrices.
 */
package yo.lib.gl.effects.fir;

import java.util.ArrayList;

import app.core.DebugLog;
import rs.lib.gl.display.DisplayUtil;

import rs.lib.gl.stick.VerticalStick;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;
import rs.lib.util.CoreUtils;
import rs.lib.util.MathUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;

public class Fir {
    private boolean myIsPlay = false;
    private float myWindSpeedMs = 0.0f;
    private float myAmplitudeFactor = 0.0f;
    private float mySpeedFactor = 0.0f;
    private DisplayObjectContainer myContainer;
    private VerticalStick myStick;
    private ArrayList<FirSpray> mySprays;
    private ArrayList<DisplayObject> mySnows;
    private Garland myGarland;
    private Ticker myTicker;
    // Advances each spray's swing phase and applies the resulting rotation.
    private Listener tick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            float dt = Fir.this.myTicker.delta;
            int n = Fir.this.mySprays.size();
            for (int i = 0; i < n; i++) {
                FirSpray spray = Fir.this.mySprays.get(i);
                double step = spray.speed * Fir.this.mySpeedFactor * dt;
                // The step is taken as degrees, scaled by 0.2, converted to radians and then
                // divided by the UI scale.
                spray.phase += (float) (((0.2d * step) * Math.PI) / 180.0d / DebugLog.uiScale);
                // The rotation is in degrees: with amplitude 2 and amplitude factor 1 a spray
                // swings between -2 and 2, and FirSpray converts this to radians.
                spray.setRotation((float) (Math.sin(spray.phase) * spray.amplitude * Fir.this.myAmplitudeFactor));
            }
        }
    };
    private NewYearMonitor myNewYearMonitor;

    public Fir(DisplayObjectContainer container, Ticker ticker, boolean snowOn, NewYearMonitor newYearMonitor) {
        int i;
        DisplayObject child;
        this.myContainer = container;
        this.myTicker = ticker;
        this.myNewYearMonitor = newYearMonitor;
        this.myStick = new VerticalStick(container);
        this.myStick.setLabel(container.name);
        this.myStick.setFriction(20.0f);
        this.myStick.setSmoothing(0.9f);
        this.myStick.maxAngle = 10.0f;
        this.mySprays = new ArrayList();
        this.mySnows = new ArrayList();
        ArrayList<DisplayObject> trees = new ArrayList();
        int n = this.myContainer.getChildren().size();
        for (i = 0; i < n; i++) {
            child = this.myContainer.getChildAt(i);
            if (child != null) {
                if (CoreUtils.areEqual(child.name, "garland")) {
                    // Only the first garland child is used, and later ones are skipped.
                    if (this.myGarland == null) {
                        this.myGarland = new Garland((DisplayObjectContainer) child, this.myTicker);
                        this.myGarland.setNewYearMonitor(newYearMonitor);
                        this.myGarland.setPlay(isPlay());
                    }
                } else if (!CoreUtils.areEqual(child.name, "trunk")) {
                    // Snow children are tracked only when snow is on, so hidden snow is never
                    // tinted in updateLight.
                    if (child.name.indexOf("snow") == 0) {
                        child.setVisible(snowOn);
                        if (snowOn) {
                            this.mySnows.add(child);
                        }
                    } else {
                        trees.add(child);
                    }
                }
            }
        }
        int count = trees.size();
        for (i = 0; i < count; i++) {
            child = trees.get(i);
            FirSpray spray = new FirSpray(this, child, snowOn);
            // Each branch gets its own random speed between 0.5 and 1, so the swings of the
            // branches drift apart.
            spray.speed = RandomUtils.randomLerp(0.5f, 1.0f);
            spray.amplitude = 2.0f;
            this.mySprays.add(spray);
        }
    }

    private void updateStickForce() {
        double speed = Math.abs(this.myWindSpeedMs);
        // The force grows with the wind speed to the power 1.5 and keeps the wind's sign: -4 m/s
        // gives 1.2 × 8 = 9.6, which is negated to -9.6.
        float force = (float) (1.2f * Math.pow(speed, 1.5d));
        if (this.myWindSpeedMs < 0.0f) {
            force = -force;
        }
        this.myStick.setTarget(force);
    }

    private void validateTimer() {
        // The stick runs only while playing and while the wind is non-zero.
        boolean isOn = this.myIsPlay && this.myWindSpeedMs != 0.0f;
        this.myStick.setEnabled(isOn);
    }

    public void dispose() {
        this.myStick.dispose();
        this.myStick = null;
        // Removes the tick listener in case dispose is called while playing.
        this.myTicker.onTick.removeListener(this.tick);
        if (this.myGarland != null) {
            this.myGarland.dispose();
            this.myGarland = null;
        }
        if (this.mySprays != null) {
            int n = this.mySprays.size();
            for (int i = 0; i < n; i++) {
                this.mySprays.get(i).dispose();
            }
            this.mySprays = null;
        }
    }

    public NewYearMonitor getNewYearMonitor() {
        return this.myNewYearMonitor;
    }

    public Ticker getTicker() {
        return this.myTicker;
    }

    public boolean isPlay() {
        return this.myIsPlay;
    }

    public void setPlay(boolean value) {
        if (this.myIsPlay != value) {
            this.myIsPlay = value;
            if (this.myGarland != null) {
                this.myGarland.setPlay(value);
            }
            int n = this.mySprays.size();
            for (int i = 0; i < n; i++) {
                this.mySprays.get(i).setPlay(value);
            }
            if (value) {
                // Ticks are listened to only while playing, so when play stops the sprays keep
                // their last pose.
                this.myTicker.onTick.add(this.tick);
            } else {
                this.myTicker.onTick.removeListener(this.tick);
            }
            validateTimer();
        }
    }

    public void setWindSpeedMs(float value) {
        if (this.myWindSpeedMs != value) {
            this.myWindSpeedMs = value;
            float windAbs = Math.abs(value);
            // Maps the wind from the 2–10 m/s span onto 0.1–1 for swing speed and 0.2–1 for swing
            // size, so 6 m/s gives 0.55 and 0.6.
            this.mySpeedFactor = MathUtils.map(windAbs, 2.0f, 10.0f, 0.1f, 1.0f);
            this.myAmplitudeFactor = MathUtils.map(windAbs, 2.0f, 10.0f, 0.2f, 1.0f);
            // Both calls read myWindSpeedMs, so they must come after the new value is stored.
            validateTimer();
            updateStickForce();
        }
    }

    public void updateLight(float[] trunkDarkMatrix, float[] snowDarkMatrix, float[] garlandDarkMatrix, boolean isDark) {
        // The trunk is looked up by name on each call and takes the trunk matrix, and FirSpray
        // gives the branch bodies the same matrix.
        DisplayUtil.applyColorTransform(this.myContainer.getChildByName("trunk"), trunkDarkMatrix);
        int n = this.mySnows.size();
        for (int i = 0; i < n; i++) {
            DisplayUtil.applyColorTransform(this.mySnows.get(i), snowDarkMatrix);
        }
        n = this.mySprays.size();
        for (int i = 0; i < n; i++) {
            this.mySprays.get(i).updateLight(trunkDarkMatrix, snowDarkMatrix, garlandDarkMatrix, isDark);
        }
        if (this.myGarland != null) {
            this.myGarland.updateLight(garlandDarkMatrix, isDark);
        }
    }
}
