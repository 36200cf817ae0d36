/*
 * Produces a value that drifts between random targets around a base value, driven by a Timer that
 * runs only while play is on. Each tick takes the seconds since the current leg began and turns
 * them into a distance with the interpolation functor. It moves the value from the leg's start
 * toward its target and dispatches onChange. Once the distance passes the target, the value snaps
 * to it and a new leg begins toward a fresh random target in [base - loRadius, base + hiRadius).
 * Changing the base, a radius or the fps, or stopping play, sets myLastValue to NaN, so the next
 * tick starts a new leg from the base.
 */
package yo.lib.gl.stage.util;

import java.util.Date;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class DynamicWindSpeedGenerator {

    private Listener<Event> interpolationTick = new Listener<Event>() {
        @Override
        public void onEvent(Event data) {
            if(myIsDebug){
                debugInterpolationTick();
                return;
            }

            // An invalid leg is handled first: this tick only picks a target, starting from the
            // base value, and dispatches nothing.
            if(Float.isNaN(myLastValue) ){
                startInterpolation(myBaseValue);
                return;
            }

            if(myLastTime == null){
                // Every valid leg has a start time, because startInterpolation sets myLastValue
                // and myLastTime together.
                throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
            }

            float seconds = (new Date().getTime() - myLastTime.getTime()) / 1000.0f;
            float dv = myInterpolationFunctor.f(seconds);
            if(myNextValue - myLastValue < 0){
                // The functor returns a magnitude, so its sign is flipped when the target is below
                // the start.
                dv = -dv;
            }

            myValue = myLastValue + dv;

            // Example with v=0, a=10, from 10 toward 12. At 0.5 s, dv is 10*0.25/2 = 1.25 and the
            // value is 11.25. At 0.7 s, dv is 2.45, which exceeds 2, so the value snaps to 12 and
            // the next leg starts from 12.
            boolean isProgressFinished = (Math.abs(dv) > Math.abs(myNextValue - myLastValue));
            if(isProgressFinished){
                myValue = myNextValue;
                dispatchValueChange();
                startInterpolation(myValue);
                return;
            }

            dispatchValueChange();
        }
    };




    /*

    v = v0 + at

    s = v0*t + a*t*t/2

    */


    private boolean myIsDebug = false;
    private float myDebugDv = 0.05f;

    private float myBaseValue = 0;
    private float myHiRaduis = 0;
    private float myLoRadius = 0;


    private float myValue = 0;
    /**
     * NaN means no leg is in progress.
     */
    private float myLastValue = Float.NaN;
    private Date myLastTime = null;
    private float myNextValue;
    private boolean myIsPlay = false;
    private Timer myTimer;
    private float myFps = 25;

    public Signal onChange = new Signal();
    /** the way trajectory is calculated */
    private InterpolationFunctor myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);

    public DynamicWindSpeedGenerator() {
        setRadius(2);
        // This initial delay is replaced whenever setFps changes the fps.
        myTimer = new Timer((long) (40 * DebugLog.uiScale));
        myTimer.getOnTick().add(interpolationTick);
    }

    private void debugInterpolationTick() {
        // Debug ticks step the value by 0.05 and reverse direction before its magnitude would
        // exceed 10.
        if(Math.abs(myValue + myDebugDv) > 10){
            myDebugDv = -myDebugDv;
        }
        myValue += myDebugDv;
        dispatchValueChange();
    }

    private void dispatchValueChange() {
        onChange.dispatch(null);
    }

    private float getMax() {
        return myBaseValue + myHiRaduis;
    }

    private float getMin() {
        return myBaseValue - myLoRadius;
    }

    private void invalidateInterpolation() {
        myLastValue = Float.NaN;
    }

    private void startInterpolation(float startValue) {
        myLastValue = startValue;
        myLastTime = new Date();
        // Math.random() lies in [0,1), so with base 10 and both radii 2 the target lies in [8,12).
        myNextValue = (float) (getMin() + (Math.random() * (getMax() - getMin())));
    }

    private void validateDelay() {
        // Example: at 5 fps with uiScale 1, the delay is 1000/5 = 200 ms.
        long delay = (long)Math.max(0, (1000 / myFps * DebugLog.uiScale));
        myTimer.setDelay(delay);
    }

    private void validateTimer() {
        boolean isRunning = myTimer.isRunning();
        boolean isNeedRunning = myIsPlay;
        // Only a change between running and stopped acts here. Stopping also invalidates the leg,
        // so resuming starts fresh from the base value.
        if(isRunning == isNeedRunning) return;
        if(isNeedRunning){
            myTimer.start();
        } else {
            myTimer.stop();
        }
        if(!isNeedRunning){
            invalidateInterpolation();
        }
    }

    public void dispose(){
        myTimer.getOnTick().removeListener(interpolationTick);
        // The tick listener is removed before the timer stops, so no further ticks update the
        // value.
        myTimer.stop();
    }

    public float getBaseValue() {
        return myBaseValue;
    }

    public float getValue() {
        return myValue;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setBaseValue(float v) {
        if(Float.isNaN(v)){
            DebugLog.failWithStack("v is NaN");
            return;
        }
        if(myBaseValue == v){
            return;
        }

        myBaseValue = v;

        // The current value jumps to the new base without dispatching onChange.
        myValue = v;

        invalidateInterpolation();

    }

    public void setFps(float fps) {
        if(myFps == fps){ return; }
        myFps = fps;
        validateDelay();
        invalidateInterpolation();
    }

    public void setHiRadius(float r) {
        if(myHiRaduis == r){
            return;
        }
        myHiRaduis = r;
        invalidateInterpolation();
    }

    public void setInterpolationFunctor(InterpolationFunctor functor) {
        // The current leg continues, but the next tick applies the new functor to the leg's
        // elapsed time.
        myInterpolationFunctor = functor;
    }

    public void setLoRadius(float r) {
        if(myLoRadius == r){
            return;
        }
        myLoRadius = r;
        invalidateInterpolation();
    }

    public void setPlay(boolean play) {
        if(myIsPlay == play){
            return;
        }
        myIsPlay = play;
        validateTimer();
    }

    public void setRadius(float r) {
        if(myHiRaduis == r && myLoRadius == r){
            return;
        }
        myHiRaduis = r;
        myLoRadius = r;
        invalidateInterpolation();
    }

    public static class SimpleInterpolationFunctor extends InterpolationFunctor {

        public SimpleInterpolationFunctor(float v0, float a) {
            super(v0, a);
        }

        @Override
        public float f(float t) {
            // Example with the default v=1, a=5: after 2 s the distance is 2 + 5*4/2 = 12.
            return v * t + a * t * t / 2;
        }
    }

    public static abstract class InterpolationFunctor{
        public float v;
        public float a;

        public InterpolationFunctor(float v0, float a){
            v = v0;
            this.a = a;
        }

        public abstract float f(float t);
    }

}
