/*
 * Runs a man through a list of street locations as a small state machine. doStart places the man
 * at the first location or brings him out of it. next() then picks the next location that still
 * needs a move and starts a walk along x before z, and doTick advances the walk each frame. At the
 * end, arrive() runs the last location's enter script or stops him. Exit and enter scripts run as
 * sub-scripts whose callbacks resume or end the route.
 */
package yo.lib.gl.town.man;

import java.util.List;

import app.core.script.Script;

import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Walks a man along a route of street locations. Unless startFromCurrentLocation is set, the first
 * location is where he appears: out of a gate through its exit script, or standing on its road.
 * Each following location is reached walking along the street to its x first (profile) and then in
 * depth to its z (back or front); a NaN coordinate is kept as it is. At the last location its
 * enter script runs, when it has one; a route that ends at a street entrance (anchor set) leaves
 * the street, and the man exits.
 */
public class ManRouteScript extends ManScript {
    private static final int IDLE = 0;
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;
    private static final int SUB_SCRIPT = 3;

    public boolean startFromCurrentLocation = false;
    private final List<StreetLocation> myRoute;
    private int myIndex = 0;
    /**
     * IDLE between moves, HORIZONTAL or VERTICAL while walking, SUB_SCRIPT while a gate or enter
     * script runs; doTick moves the man only in the two walking phases.
     */
    private int myPhase = IDLE;
    private float myTargetX = Float.NaN;
    private float myTargetZ = Float.NaN;
    /**
     * Set only in arrive when there is no enter script, and reset at each start.
     */
    private boolean myExitAtEnd = false;

    private final Callback onExitScriptFinish = new Callback() {
        @Override
        public void onEvent(Script script) {
            // A callback that arrives after the route has finished or been cancelled is ignored,
            // and a cancelled gate script cancels the route.
            if (!isRunning()) return;
            if (script.isCancelled()) {
                cancel();
                return;
            }
            myPhase = IDLE;
            next();
        }
    };

    private final Callback onEnterScriptFinish = new Callback() {
        @Override
        public void onEvent(Script script) {
            if (!isRunning()) return;
            if (script.isCancelled()) {
                cancel();
                return;
            }
            // After an enter script the route just finishes; myExitAtEnd stays false, so the man
            // is not exited here.
            finish();
        }
    };

    public ManRouteScript(Man man, List<StreetLocation> route) {
        super(man);
        myRoute = route;
    }

    public List<StreetLocation> getRoute() {
        return myRoute;
    }

    @Override
    protected void doStart() {
        myExitAtEnd = false;
        // An empty route finishes at once and never reaches arrive, which reads the last location.
        if (myRoute.isEmpty()) {
            finish();
            return;
        }
        myIndex = 0;
        if (!startFromCurrentLocation) {
            StreetLocation first = myRoute.get(0);
            // The first location is used for placing, so walking starts at the second; with
            // startFromCurrentLocation, walking starts at the first.
            myIndex = 1;
            if (first instanceof GateLocation) {
                // The exit script gets the x of the next location to head for, or NaN when the
                // route holds only the gate.
                float nextX = myRoute.size() > 1 ? myRoute.get(1).x : Float.NaN;
                Script exitScript = first.createExitScript(myMan, nextX);
                if (exitScript != null) {
                    myPhase = SUB_SCRIPT;
                    runSubScript(exitScript, onExitScriptFinish);
                    return;
                }
                place(first);
            } else {
                myMan.selectStreetLocation(first);
            }
        }
        next();
    }

    /**
     * Puts the man on the street at the location without running any of its scripts.
     */
    private void place(StreetLocation location) {
        if (!Float.isNaN(location.z)) myMan.setWorldZ(location.z);
        if (!Float.isNaN(location.x)) myMan.setWorldX(location.x);
        if (location.direction != 0) myMan.setDirection(location.direction);
        // The man is added to street life only when he is not already a child, so placing him
        // twice adds him once.
        if (!myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().addActor(myMan);
    }

    private void next() {
        while (myIndex < myRoute.size()) {
            StreetLocation location = myRoute.get(myIndex);
            myTargetZ = location.z;
            myTargetX = location.x;
            if (Float.isNaN(myTargetX) && location.road instanceof Avenue) {
                float z = Float.isNaN(myTargetZ) ? myMan.getWorldZ() : myTargetZ;
                // Direction 3 for a target z above the man and 4 for one below; an unset or equal
                // z keeps his current direction.
                int direction = Float.isNaN(myTargetZ) || myTargetZ == myMan.getWorldZ() ? myMan.getDirection() : (myTargetZ > myMan.getWorldZ() ? 3 : 4);
                myTargetX = ((Avenue) location.road).getXForZ(z, direction);
            }
            if (!Float.isNaN(myTargetX) && myTargetX != myMan.getWorldX()) {
                startHorizontal();
                return;
            }
            if (!Float.isNaN(myTargetZ) && myTargetZ != myMan.getWorldZ()) {
                startVertical();
                return;
            }
            // A location already reached is skipped, so several in a row can pass in one call.
            myIndex++;
        }
        arrive();
    }

    private void startHorizontal() {
        myPhase = HORIZONTAL;
        myMan.setDirection(myTargetX > myMan.getWorldX() ? 2 : 1);
        myMan.getManBody().selectArmature("Profile");
        myMan.updateXSpeed();
        startWalkAnimation();
    }

    private void startVertical() {
        myPhase = VERTICAL;
        myMan.setDirection(myTargetZ > myMan.getWorldZ() ? 3 : 4);
        // Direction 4, toward smaller z, shows the front armature; direction 3 shows the back.
        myMan.getManBody().selectArmature(myMan.getDirection() == 4 ? "Front" : "Back");
        myMan.updateZSpeed();
        startWalkAnimation();
    }

    private void arrive() {
        myPhase = IDLE;
        StreetLocation last = myRoute.get(myRoute.size() - 1);
        Script enterScript = last.createEnterScript(myMan);
        if (enterScript != null) {
            myPhase = SUB_SCRIPT;
            runSubScript(enterScript, onEnterScriptFinish);
            return;
        }
        // A plain arrival at an anchored location marks the man to exit when the script finishes.
        myExitAtEnd = last.anchor != 0;
        myMan.vx = 0;
        myMan.vz = 0;
        myMan.getManBody().stopAnimation();
        finish();
    }

    @Override
    protected void doTick(long deltaMs) {
        if (myPhase == HORIZONTAL) {
            float step = Math.abs(myMan.vx) * deltaMs;
            float x = myMan.getWorldX();
            float dx = myTargetX - x;
            // Steps never overshoot: at x 100 with target 130, speed 0.05 and 16 ms, he moves 0.8;
            // once the target is within one step, he is set on it.
            if (Math.abs(dx) > step) {
                myMan.setWorldX(x + Math.signum(dx) * step);
                return;
            }
            myMan.setWorldX(myTargetX);
            // With x reached, the same location's z is walked next before the route moves on.
            if (!Float.isNaN(myTargetZ) && myTargetZ != myMan.getWorldZ()) {
                startVertical();
                return;
            }
            myIndex++;
            next();
        } else if (myPhase == VERTICAL) {
            float step = Math.abs(myMan.vz) * deltaMs;
            float z = myMan.getWorldZ();
            float dz = myTargetZ - z;
            if (Math.abs(dz) > step) {
                myMan.setWorldZ(z + Math.signum(dz) * step);
                return;
            }
            myMan.setWorldZ(myTargetZ);
            myIndex++;
            next();
        }
    }

    @Override
    protected void doFinish() {
        myPhase = IDLE;
        if (myIsCancelled || myMan.isDisposed()) return;
        // A cancelled route or a disposed man never exits here.
        if (myExitAtEnd) myMan.exited();
    }
}
