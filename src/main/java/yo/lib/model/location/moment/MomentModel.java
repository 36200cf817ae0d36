/*
 * Owns a Moment and the sub-models derived from it (weather controller, astro, day), which it
 * builds on the first setEnabled(). Changes are collected in one pending MomentModelDelta.
 * requestDelta() checks the calling thread and schedules a Notifier that runs validate. That pass
 * applies the weather controller, astro and day in that order, then dispatches onChange carrying
 * the delta and clears it. Location info changes move the moment to the new time zone, and weather
 * changes mark everything changed.
 */
package yo.lib.model.location.moment;

import app.core.DebugLog;
import app.events.EventDispatcher;
import app.events.Signal;
import app.events.ValueEvent;
import app.eventloop.Notifier;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

public class MomentModel extends EventDispatcher {
    private static long ourCounter = 0;

    public Moment moment;
    public Location location;
    public MomentWeather weather;
    public MomentAstro astro;
    public MomentDay day;
    public MomentWeatherController weatherController;
    private String myName;
    private boolean myIsEnabled;
    private MomentModelDelta myDelta = null;
    private Notifier myValidateAction;
    private ValueEvent myCurrentEvent;
    /**
     * A running instance number, used only in the notifier label and log messages.
     */
    private long myUin = MomentModel.ourCounter += 1;
    /**
     * The constructing thread; validate logs a mismatch when it runs on any other thread.
     */
    private final Thread myThread = Thread.currentThread();

    public MomentModel(Location location, String name) {
        myIsEnabled = false;
        myValidateAction = new Notifier(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
        myName = name;
        this.location = location;
        // Enabling here builds the sub-models and schedules a first full validation. onChange is
        // assigned just after, and it must exist before that validation dispatches.
        setEnabled(true);
        onChange = new Signal<>();
    }

    public void apply() {
        myValidateAction.apply();
    }

    public void dispose() {
        onChange.removeAll();
        setEnabled(false);
        myValidateAction.cancel();
        myValidateAction.dispose();
        myValidateAction = null;
        // The sub-models exist only if setEnabled() ran, so a model with no moment has nothing
        // more to dispose.
        if (moment == null) return;
        weatherController.dispose();
        weatherController = null;
        moment = null;
        weather.dispose();
        weather = null;
        astro.dispose();
        astro = null;
        day.dispose();
        day = null;
    }

    public boolean getEnabled() {
        return myIsEnabled;
    }

    public String getName() {
        return myName;
    }

    public void gotoMoment(Moment moment) {
        // The state is copied into the model's own Moment instead of replacing it, so listeners
        // and DateChangeMonitor keep the same instance.
        this.moment.assign(moment);
        this.moment.apply();
    }

    public void invalidateAll() {
        MomentModelDelta delta = requestDelta();
        delta.all = true;
    }

    public boolean isNight() {
        return astro.isNight();
    }

    public MomentModelDelta requestDelta() {
        location.getThreadController().checkThread();
        // A pending delta is reused, so flags set by several callers merge into one change event
        // per validation.
        if (myDelta == null) myDelta = new MomentModelDelta();
        myValidateAction.schedule();
        return myDelta;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        if (moment == null) {
            moment = new Moment();
            weather = new MomentWeather();
            weatherController = new MomentWeatherController(this, weather);
            astro = new MomentAstro(this);
            day = new MomentDay(this);
        }
        // The time zone is applied only when enabling with location info present; otherwise
        // onLocationChange sets it once info arrives.
        if (value && this.location.getInfo() != null) {
            moment.setTimeZone(this.location.getInfo().getTimeZone());
            moment.apply();
        }
        weatherController.setEnabled(value);
        astro.setEnabled(value);
        day.setEnabled(value);
        if (!value) {
            location.onChange.removeListener(onLocationChange);
            return;
        }
        location.onChange.add(onLocationChange);
        // Enabling always requests a full refresh so that listeners re-read every value.
        requestDelta().all = true;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Moment...\n");
        b.append(moment.toString());
        b.append("\nMomentWeather...\n");
        b.append(weather.toString());
        b.append("\n");
        return b.toString();
    }

    private Listener<Event> onLocationChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
            // New location info moves the moment to the new time zone and passes the location
            // delta on to listeners.
            if (delta.all || delta.info) {
                LocationInfo info = MomentModel.this.location.getInfo();
                if (info == null) {
                    throw new RuntimeException("info is null, id=" + MomentModel.this.location.getId() + ", resolvedId=" + MomentModel.this.location.getResolvedId());
                }
                MomentModel.this.moment.setTimeZone(info.getTimeZone());
                MomentModel.this.moment.apply();
                MomentModel.this.requestDelta().location = delta;
            }
            // Any weather change is treated as a full refresh rather than a weather-only flag.
            if (delta.weather != null) {
                requestDelta().all = true;
            }
        }
    };

    public Signal<Event> onChange;

    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            if (myThread != Thread.currentThread()) {
                DebugLog.logSevere("Thread mismatch, myThread=" + myThread + ", currentThread=" + Thread.currentThread());
            }
            // The weather controller and astro are applied before the day, which then reads the
            // same moment and location.
            weatherController.apply();
            astro.apply();
            day.apply();
            // Without a pending delta there is nothing to report, so no change event is
            // dispatched.
            if (myDelta == null) {
                DebugLog.logSevere("MomentModel.validate(), myDelta is null, uin=" + myUin);
                return;
            }
            myCurrentEvent = new ValueEvent(Event.Companion.getChange(), myDelta);
            // The delta is cleared before dispatch, so requestDelta() calls made by listeners
            // start a new delta and a new pass.
            myDelta = null;
            onChange.dispatch(myCurrentEvent);
        }
    };
}
