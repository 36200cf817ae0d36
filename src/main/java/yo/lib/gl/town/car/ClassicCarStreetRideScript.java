/*
 * Each tick sets the car's target speed again. It starts from the preferred speed, caps it by the
 * gap to the nearest car ahead on the same lane, and caps it again while braking toward a point of
 * interest not yet reached. Passing that point stops the car once. The script ends when the car is
 * disposed or reaches state 2.
 */
package yo.lib.gl.town.car;

import app.core.script.Script;

import rs.lib.gl.actor.Actor;

import yo.lib.gl.town.street.StreetLocation;

/**
 * Drives a car along its lane until it leaves the street: it keeps its distance to the car ahead
 * on the same lane and, when it has a point of interest, brakes and stops there. A stopped car goes
 * on when it is started again.
 */
public class ClassicCarStreetRideScript extends Script {
    private final Car myCar;
    private boolean myIsPoiReached = false;

    public ClassicCarStreetRideScript(Car car) {
        myCar = car;
    }

    @Override
    protected void doStart() {
        myIsPoiReached = false;
        if (myCar.getState() != 0) myCar.start();
    }

    @Override
    protected void doTick(long deltaMs) {
        if (myCar.isDisposed() || myCar.getState() == 2) {
            finish();
            return;
        }
        if (myCar.getState() != 0) return;
        float scale = myCar.getLandscapeVectorScale();
        float target = myCar.preferredVx;
        // Direction 1 moves toward smaller x, so multiplying by sign turns positions into distance
        // along the way of travel.
        float sign = myCar.getDirection() == 1 ? -1 : 1;
        float x = myCar.getScreenX();

        Car ahead = findCarAhead(sign);
        if (ahead != null) {
            float gap = (ahead.getScreenX() - x) * sign - (ahead.getBoundsWidth() + myCar.getBoundsWidth()) / 2;
            float safeGap = 60 * scale;
            // Under a gap of 60 scaled units the car takes a share of the leader's speed; e.g.
            // half the safe gap gives half the leader's speed, and touching or overlapping gives
            // zero.
            if (gap < safeGap) target = Math.min(target, Math.abs(ahead.vx) * Math.max(0, gap) / safeGap);
        }

        StreetLocation poi = myCar.getPoi();
        if (poi != null && !myIsPoiReached && !Float.isNaN(poi.x)) {
            float distance = (poi.x - x) * sign;
            float brakingDistance = 150 * scale;
            if (distance <= 0) {
                myIsPoiReached = true;
                myCar.setTargetVx(Float.NaN);
                myCar.stopAtPoi();
                return;
            }
            if (distance < brakingDistance) {
                // Braking is linear in distance but never drops below a tenth of the preferred
                // speed, so the car still reaches the point; e.g. 75 of 150 units left gives half
                // speed.
                target = Math.min(target, Math.max(myCar.preferredVx * 0.1f, myCar.preferredVx * distance / brakingDistance));
            }
        }
        myCar.setTargetVx(target);
    }

    private Car findCarAhead(float sign) {
        if (myCar.lane == null) return null;
        Car nearest = null;
        float best = Float.MAX_VALUE;
        float x = myCar.getScreenX();
        for (Actor actor : myCar.lane.street.getActors()) {
            if (actor == myCar || !(actor instanceof Car)) continue;
            Car car = (Car) actor;
            if (car.lane != myCar.lane || car.isDisposed()) continue;
            float d = (car.getScreenX() - x) * sign;
            if (d > 0 && d < best) {
                best = d;
                nearest = car;
            }
        }
        return nearest;
    }
}
