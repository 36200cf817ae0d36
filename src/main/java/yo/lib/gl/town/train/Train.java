/*
 * Moves a train along the landscape as a Vehicle whose container holds its vans, and runs a
 * stop-and-restart cycle driven by tick. While the state is 0, tickSpeed eases vx toward the
 * target speed and tickMotion moves x, ending with exited() once the whole train is past a border.
 * In other states, tick counts down first the ignition timer and then the start timer. A precise
 * stop leads to state 3, ignition after stationStopTimeout, state 4 with steam, and then start()
 * after steamIgnitionTimeout. A tap toggles between starting and braking, and a braked stop
 * restarts after manualStopTimeout.
 */
package yo.lib.gl.town.train;

import java.util.ArrayList;

import app.events.Signal;
import app.render.RsMotionEvent;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Train extends Vehicle {
    /**
     * Length of the whole train: the far edge of the last attached van, which tick uses to decide
     * when the train has fully left.
     */
    private float endX;
    private boolean manualStopping;
    private final String type;
    private final Signal<Boolean> onBoostSteamChange = new Signal();
    private float preciseStopX = Float.NaN;
    /**
     * Timers hold the remaining time, with -1 meaning not running; tick counts them down by its
     * delta, in the same unit as the timeouts below.
     */
    private long startTimer = -1;
    private long startIgnitionTimer = -1;
    private long releasingBoostSteamTimer = -1;
    private long manualStopTimeout = 60000;
    private long stationStopTimeout = 3000;
    private long steamIgnitionTimeout = 2000;
    private long releasingBoostSteamTimeout = 4000;
    private boolean releasingBoostSteam;
    private final ArrayList<Van> vans = new ArrayList();

    public Train(LandscapeView landscapeView, String type) {
        super(landscapeView, new DisplayObjectContainer(), 1.0f);
        this.type = type;
        // The default acceleration scales with the landscape; preferredAx keeps it so that start()
        // can restore it after braking has changed ax.
        setAx(getLandscapeVectorScale() * 1.0E-4f);
        setPreferredAx(getAx());
        setMyInteractive(true);
        setFlipX(true);
        setSoundFadeDistance(1500.0f * getLandscapeVectorScale());
    }

    private final void ignite() {
        this.startIgnitionTimer = -1;
        // Clears its own timer, releases 4000 of steam, and arms startTimer so that the next
        // countdown in tick leads to start().
        releaseBoostStream(4000);
        this.startTimer = this.steamIgnitionTimeout;
        setState(4);
    }

    private final void setReleasingBoostSteam(boolean releasingBoostSteam) {
        // onBoostSteamChange fires only on an actual change, while every true call reloads the
        // timer, so repeated releases extend the steam instead of signalling again.
        if (this.releasingBoostSteam != releasingBoostSteam) {
            this.releasingBoostSteam = releasingBoostSteam;
            this.onBoostSteamChange.dispatch(Boolean.valueOf(this.releasingBoostSteam));
        }
        if (releasingBoostSteam) {
            this.releasingBoostSteamTimer = this.releasingBoostSteamTimeout;
        }
    }

    private final void tickMotion(long delta) {
        setX(getX() + (delta * this.vx * getDirectionSign()));
    }

    private final void tickSpeed(long delta) {
        float ax = getAx();
        if (!Float.isNaN(this.preciseStopX)) {
            float distance = (this.preciseStopX - getX()) * getDirectionSign();
            if (distance > 0.0f) {
                // brake harder when the normal deceleration would overshoot the stop point
                if (distance < ((this.vx * this.vx) / ax) / 2.0f) {
                    // Stopping distance at deceleration a is v²/(2a). With vx 0.2 and ax 0.0001
                    // that is 200; if only 100 remain, ax becomes 0.04/100/2 = 0.0002 for this
                    // tick. The raised ax stays local, so the field keeps its value and the check
                    // runs again every tick.
                    ax = ((this.vx * this.vx) / distance) / 2.0f;
                    // The target becomes a small creep speed, not zero, so the train keeps rolling
                    // until it reaches the stop point and is snapped onto it below.
                    setTargetVx((getLandscapeVectorScale() * 10.0f) / 1000.0f);
                    if (!this.releasingBoostSteam) {
                        releaseBoostStream(500);
                    }
                }
            } else {
                // The point has been reached or passed: snap onto it, halt, enter state 3 and arm
                // the ignition countdown.
                setX(this.preciseStopX);
                this.vx = 0.0f;
                setTargetVx(0.0f);
                this.preciseStopX = Float.NaN;
                setState(3);
                this.startIgnitionTimer = this.stationStopTimeout;
            }
        }
        // A NaN target means no speed control, so vx is left as it is.
        if (Float.isNaN(getTargetVx()) || this.vx == getTargetVx()) {
            return;
        }
        if (!(this.vx < getTargetVx())) {
            ax = -ax;
        }
        float deltaVx = delta * ax;
        float targetVx = getTargetVx() - (this.vx + deltaVx);
        // The step is applied only if it leaves the gap on the same side; otherwise vx would
        // overshoot and is set to the target instead. For example, vx 0.19 with target 0.2 and a
        // step of 0.016 would pass the target, so vx becomes 0.2.
        if ((ax > 0.0f ? 1 : 0) == (targetVx > 0.0f ? 1 : 0)) {
            this.vx += deltaVx;
            return;
        }
        this.vx = getTargetVx();
        // Only a full stop changes the state; after a tap-initiated stop, the train waits
        // manualStopTimeout before starting again.
        if (getTargetVx() == 0.0f) {
            setState(1);
            if (this.manualStopping) {
                this.manualStopping = false;
                this.startTimer = this.manualStopTimeout;
            }
        }
    }

    public final void attachVan(Van newVan) {
        // Each new van starts where the existing ones end: with vans of attachX 100 and 80 already
        // attached, the next goes at 180, and endX becomes 180 plus its own attachX. attachX must
        // be set before this call, because later changes don't move the van.
        float x = 0.0f;
        for (Van van : this.vans) {
            x += van.getAttachX();
        }
        newVan.setX(x);
        newVan.attached();
        getContainer().addChild(newVan);
        this.vans.add(newVan);
        this.endX = x + newVan.getAttachX();
    }

    @Override
    protected void doTap(RsMotionEvent e) {
        super.doTap(e);
        this.manualStopping = false;
        if (getTargetVx() == 0.0f) {
            start();
            releaseBoostStream(4000);
            return;
        }
        // Braking chooses ax so the train stops in about 50 scaled units, never more gently than
        // the default. At scale 1 and vx 0.2, 0.04/50/2 gives 0.0004; at vx 0.05 the result
        // 0.000025 falls back to 0.0001. The new ax remains until start() restores preferredAx.
        float minAx = getLandscapeVectorScale() * 1.0E-4f;
        float stopDistance = 50.0f * getLandscapeVectorScale();
        setAx(Math.max(minAx, (this.vx * this.vx) / stopDistance / 2.0f));
        setTargetVx(0.0f);
        this.manualStopping = true;
        // Steam accompanies a brake only from above 0.12 in scale-free speed.
        if (Math.abs(this.vx / getLandscapeVectorScale()) > 0.12d) {
            releaseBoostStream(500);
            return;
        }
        return;
    }

    @Override
    public int getDirection() {
        return super.getDirection();
    }

    public final Signal<Boolean> getOnBoostSteamChange() {
        return this.onBoostSteamChange;
    }

    public final float getPreciseStopX() {
        return this.preciseStopX;
    }

    public final boolean getReleasingBoostSteam() {
        return this.releasingBoostSteam;
    }

    @Override
    public int getState() {
        return super.getState();
    }

    public final long getStationStopTimeout() {
        return this.stationStopTimeout;
    }

    public final long getSteamIgnitionTimeout() {
        return this.steamIgnitionTimeout;
    }

    public final String getType() {
        return this.type;
    }

    public final boolean isStopped() {
        // States 1 (came to rest at target 0) and 3 (halted at a precise stop) both count as
        // stopped.
        return getState() == 3 || getState() == 1;
    }

    public final void releaseBoostStream(long releasingBoostSteamTimeout) {
        this.releasingBoostSteamTimeout = releasingBoostSteamTimeout;
        setReleasingBoostSteam(true);
    }

    @Override
    public void setDirection(int direction) {
        super.setDirection(direction);
        for (Van van : this.vans) {
            van.directionChange();
        }
    }

    public final void setPreciseStopX(float preciseStopX) {
        this.preciseStopX = preciseStopX;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Entering state 0 cancels any pending restart and clears the manual-stop flag.
        if (state == 0) {
            this.startTimer = -1;
            this.manualStopping = false;
        }
    }

    public final void setStationStopTimeout(long stationStopTimeout) {
        this.stationStopTimeout = stationStopTimeout;
    }

    public final void setSteamIgnitionTimeout(long steamIgnitionTimeout) {
        this.steamIgnitionTimeout = steamIgnitionTimeout;
    }

    @Override
    public void start() {
        super.start();
        setAx(getPreferredAx());
        // The train accelerates toward the inherited preferredVx at preferredAx through tickSpeed.
        setTargetVx(preferredVx);
    }

    @Override
    public void stop() {
        super.stop();
        setTargetVx(0.0f);
    }

    @Override
    public void tick(long delta) {
        super.tick(delta);
        long steamTimer = this.releasingBoostSteamTimer;
        if (steamTimer != -1) {
            steamTimer -= delta;
            this.releasingBoostSteamTimer = steamTimer;
            if (steamTimer < 0) {
                this.releasingBoostSteamTimer = -1;
                setReleasingBoostSteam(false);
            }
        }
        if (getState() == 0) {
            tickSpeed(delta);
            if (this.vx == 0.0f) {
                return;
            }
            tickMotion(delta);
            // The train exits only once its tail has passed too: direction 1 needs x + endX below
            // the left border, and direction 2 needs x - endX beyond the right border.
            if ((!(getDirection() == 1) || getX() + this.endX >= getLeftBorderX()) && (!(getDirection() == 2) || getX() - this.endX <= getRightBorderX())) {
                return;
            }
            exited();
            return;
        }
        // Ignition takes precedence, since startTimer is counted only after ignition has fired. A
        // timer fires on the tick that takes it below 0; for example, 3000 at 16 per tick fires on
        // the 188th tick.
        long timer = this.startIgnitionTimer;
        if (timer != -1) {
            timer -= delta;
            this.startIgnitionTimer = timer;
            if (timer < 0) {
                this.startIgnitionTimer = -1;
                ignite();
            }
        } else {
            timer = this.startTimer;
            if (timer != -1) {
                timer -= delta;
                this.startTimer = timer;
                if (timer < 0) {
                    this.startTimer = -1;
                    start();
                }
            }
        }
    }

    @Override
    protected void doUpdateLight() {
    }
}
