/*
 * Moves one plane from its ground run through take-off until it leaves the land, then finishes. On
 * start the plane is placed off the land by a fade range on the side it enters from. Each update
 * turns the wall-clock time since the last update into horizontal movement and adds extra speed
 * while inside the motion range. It switches from "running" to "flying" once the plane passes a
 * take-off threshold. While flying it climbs and tilts the nose. The looping jet sound is panned
 * and faded along with the plane's position.
 */
package app.airport;

import app.core.DebugLog;
import app.audio.PooledSound;
import app.audio.AudioSession;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.util.MathUtils;
import rs.lib.util.RandomUtils;

public class JetFlyPart extends PlaneChildPart{

    private PooledSound jetSound;

    private String state = "running";

    public float minWorldX = 0;
    public float maxWorldX = 100;

    private float fadeRange;

    /**
     * NaN means no threshold was set, so doStart picks a random one. A value set through
     * setFlyThreshold is kept.
     */
    private float flyThreshold = Float.NaN;

    private float landWidth = host.getView().land.getWidth();

    public JetFlyPart(PlanePart plane) {
        super(plane);
    }

    @Override
    protected void update(Event e) {
        float scale = host.getVectorScale();
        Actor dob = getActor();

        long startTime = System.currentTimeMillis();
        // Elapsed milliseconds are divided by the UI scale, and velocities are in pixels per
        // second, hence the division by 1000 below.
        float t = (startTime - lastTime) / DebugLog.uiScale;
        lastTime = startTime;

        float dx = dob.vx * t / 1000;

        float posX = dob.getWorldX() + dx;
        dob.setWorldX(posX);

        // relPosX is the distance from the land centre, measured in the direction of travel. It is
        // negated when moving left, so a positive value always means past the centre.
        float relPosX = dob.getWorldX() - landWidth / 2;
        if (dx < 0) {
            relPosX = -relPosX;
        }

        float displacement = Math.abs(relPosX);
        float maxD = landWidth / 2;

        boolean isInMotionRange = posX > minWorldX && posX < maxWorldX;
        if (isInMotionRange) {
            // Extra speed of 7.5 × 6.125 = 45.9375 px/s² at scale 1, pointing the way the plane
            // travels.
            float a = 7.5f * 6.125f * t / 1000 * scale;
            if (dx < 0) {
                a = -a;
            }
            dob.vx += a;
        }

        if (state == ("running")) {
            if (relPosX > flyThreshold) {
                state = "flying";
            }
        } else if (state == ("flying")) {
            // Finishes once the plane is a full fade range past the land edge, which is the point
            // where the sound volume reaches zero.
            if (relPosX > maxD + fadeRange) {
                finish();
                return;
            }
            float vy = dob.vy;
            // Only 70% of the vertical speed is applied. Gravity of -300 px/s² then lowers vy
            // every update.
            float dy = vy * t / 1000 * 0.7f * scale;
            float y = dob.getWorldY() + dy;
            float g = -300;
            g = g * t / 1000 * scale;
            dob.vy += g;
            dob.setWorldY(y);
            // tilt the nose by the distance flown past the take-off point
            float angleDeg = relPosX - flyThreshold;
            float min = -5 * scale;
            float max = 850 * scale;
            // Maps the distance past the threshold to degrees. At scale 1, 850 px past the
            // threshold gives 5.25°.
            angleDeg = MathUtils.mapLinear(angleDeg, min, max, 0, 5.25f);
            if (dx > 0) {
                angleDeg = -angleDeg;
            }
            double rotation = angleDeg * Math.PI / 180;
            dob.setRotation((float)rotation);
        }
        if (jetSound != null) {
            float pan = dob.getWorldX() / landWidth;
            // Maps world X from 0..landWidth to -1..1. For example, a quarter of the width gives a
            // pan of -0.5.
            pan = pan * 2 - 1;
            float volumeFactor = 1;
            if (displacement > maxD) {
                // Volume is linear past the land edge. Halfway through the fade range the factor
                // is 0.5, giving a volume of 0.4.
                volumeFactor = 1 - (displacement - maxD) / fadeRange;
            }
            float volume = volumeFactor * 0.8f;
            jetSound.setPan(pan);
            jetSound.setVolume(volume);
        }
    }

    @Override
    protected void doFinish() {
        if (jetSound != null) {
            jetSound.release();
            jetSound = null;
        }
    }

    @Override
    protected void doPlay(boolean isPlay) {
        super.doPlay(isPlay);
        if (isPlay) {
            // Resetting lastTime on resume keeps the paused interval from showing up as one huge
            // time step.
            lastTime = System.currentTimeMillis();
        }
        if (jetSound != null) {
            jetSound.setEnabled(isPlay);
        }
    }

    @Override
    protected void doStart() {
        lastTime = System.currentTimeMillis();

        if (Float.isNaN(flyThreshold)) {
            // Random take-off point between 400 px before the land centre and 100 px past it.
            flyThreshold = RandomUtils.randomLerp(-400, 100);
        }

        // fadeRange is the distance covered in 3 seconds. At vx 595 px/s that is 1785 px.
        fadeRange = Math.abs(getActor().vx) * 3000 / 1000;
        getActor().setWorldX(getActor().vx > 0 ? -fadeRange : landWidth + fadeRange);

        AudioSession sm = host.getSoundManager();
        if (sm != null) {
            jetSound = new PooledSound(sm, "yolib/jet1_loop.ogg");
            jetSound.loop = 1;
            jetSound.setEnabled(isPlay());
            jetSound.setPlayRequested(true);
        }
    }

    public void setFlyThreshold(float value) {
        flyThreshold = value;
    }
}
