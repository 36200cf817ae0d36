/*
 * Computes the sun and moon state for the host model's location and moment time, and recomputes it
 * lazily. While enabled, listeners on the location and moment invalidate the result and flag the
 * host delta as astro. apply() recomputes it once per invalidation. When both enabled and live
 * tracking, a timer periodically invalidates, applies the host and flushes the current deferrer.
 * setEnabled(true) must run before apply() or isNight(), since it creates the calculator and
 * sunMoonState.
 */
package yo.lib.model.location.moment;

import rs.lib.mp.text.TextUtil;
import rs.lib.mp.astro.TwilightState;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.LocationInfo;

public class MomentAstro {
    /**
     * Tick interval passed to the live timer.
     */
    private static long PLANETS_UPDATE_DELAY = 60000;
    private MomentModel myHost;
    private SunMoonCalculator mySunMoonStateComputer;
    public TwilightState sunMoonState;
    /**
     * These listeners are attached only while enabled, by setEnabled.
     */
    private Listener onLocationChange = (Listener<Event>) (Event event) -> {
        invalidate();
    };
    private Listener onMomentChange = (Listener<Event>) (Event event) -> {
        invalidate();
    };
    private boolean myIsValid = false;
    private boolean myIsEnabled = false;
    private boolean myIsLiveTracking;
    private Timer myLiveTimer;
    private Listener onLiveTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Invalidating marks the host delta, host apply() delivers it, and the flush runs work
            // deferred during that apply.
            invalidate();
            myHost.apply();
            ControllerRegistry.getCurrentDeferrer().flush();
        }
    };
    /**
     * When not NaN, replaces the computed sun elevation after every computation. For example, -5
     * makes isNight() return true.
     */
    public float debugSunElevation = Float.NaN;

    public MomentAstro(MomentModel host) {
        myHost = host;
    }

    private void validate() {
        LocationInfo locationInfo = myHost.location.getInfo();
        // Without location info nothing is computed, yet apply() still marks the state valid, so
        // it stays stale until the next invalidate().
        if (locationInfo == null) return;
        long serverTime = myHost.moment.getTime();
        // sunMoonState is the calculator's result object, so compute() updates it in place.
        mySunMoonStateComputer.setTime(serverTime);
        mySunMoonStateComputer.compute(locationInfo.getEarthPosition());
        if (!Float.isNaN(debugSunElevation)) {
            sunMoonState.sunPosition.elevation = debugSunElevation;
        }

        // The live timer only keeps running while the moment is live
        if (myLiveTimer != null) {
            // Stopping and restarting resets the countdown, so the next tick comes a full interval
            // after this computation.
            myLiveTimer.stop();
            if (!myHost.moment.isLive() && myHost.location != null) return;
            myLiveTimer.start();
        }
    }

    private void validateLiveTimer() {
        // A timer exists exactly when enabled and live tracking are both on. A newly created timer
        // is not started here; validate() starts it on the next recomputation.
        boolean activated = myIsEnabled && myIsLiveTracking;
        if ((myLiveTimer != null) == activated) return;
        if (!activated) {
            myLiveTimer.getOnTick().remove(onLiveTick);
            myLiveTimer.stop();
            myLiveTimer = null;
        } else {
            myLiveTimer = new Timer(PLANETS_UPDATE_DELAY);
            myLiveTimer.getOnTick().add(onLiveTick);
        }
    }

    public void apply() {
        if (myIsValid) return;
        validate();
        myIsValid = true;
    }

    public void dispose() {
        setEnabled(false);
        mySunMoonStateComputer = null;
        sunMoonState = null;
    }

    /**
     * Only marks the state stale; the calculation itself waits for apply().
     */
    public void invalidate() {
        myIsValid = false;
        myHost.requestDelta().astro = true;
    }

    public boolean isNight() {
        apply();
        // Night means the sun's elevation is below zero. apply() first brings the state up to
        // date.
        return sunMoonState.sunPosition.elevation < 0;

    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        validateLiveTimer();
        if (!value) {
            myHost.location.onChange.remove(onLocationChange);
            myHost.moment.onChange.remove(onMomentChange);
            return;
        } else {
            // The calculator survives disable and re-enable; only dispose() drops it. Invalidating
            // here makes the next apply() compute for current data.
            if (mySunMoonStateComputer == null) mySunMoonStateComputer = new SunMoonCalculator();
            sunMoonState = mySunMoonStateComputer.result;
            invalidate();
            myHost.location.onChange.add(onLocationChange);
            myHost.moment.onChange.add(onMomentChange);
        }
    }

    public void setLiveTracking(boolean value) {
        if (myIsLiveTracking == value) return;
        myIsLiveTracking = value;
        validateLiveTimer();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Null before the first enable or after dispose().
        if (sunMoonState == null) return null;
        b.append("sun \n" + TextUtil.INSTANCE.indent(sunMoonState.sunPosition.toString()));
        b.append("\nmoon \n");
        String _moonPosition = sunMoonState.moonPosition + "\n" + "phase " + sunMoonState.moonPhase + "\n" + "grows " + sunMoonState.moonGrowing;
        b.append(TextUtil.INSTANCE.indent(_moonPosition));
        return b.toString();
    }
}
