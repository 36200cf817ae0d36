/*
 * Moves a man through a house door in one of two directions, as a ticked state machine that runs
 * its own walk sub-scripts. Entering (direction 3) walks him up the street to the door's projected
 * z. He is then moved from the street life into the door, and after 2000 ms he is removed, so that
 * doFinish reports him exited. Exiting (direction 4) holds him in the door for 100 ms with the
 * front armature, then puts him on the street near the door and walks him to z2. The door location
 * stays busy for the whole run and is freed in doFinish.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import app.core.DebugLog;

import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Listener;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

public class DoorScript extends ManScript {
    /**
     * myState starts at 0 and stays there if the door is not attached at start.
     */
    public static final int ENTERED = 4;
    public static final int ENTERING = 3;
    public static final int EXITED = 6;
    public static final int IDLE_EXIT = 5;
    public static final int WALK = 2;
    private Door myDoor;
    private float myEnteringTimer;
    private float myExitingTimer;
    private Point2 myTempPoint;
    private DoorLocation myLocation;
    private Armature myArmature;
    private ManVerticalWalkScript myWalkScript;
    /**
     * A direction of -1 keeps the man's current direction. z1 is set on entry, while z2 is set by
     * the caller for an exit; both are NaN until then.
     */
    public int direction;
    public float z1;
    public float z2;
    private int myState;
    private Listener onWalkFinish = (Listener) (e) -> {
        // The listener detaches itself first, and a cancelled walk changes nothing.
        myWalkScript.onFinishSignal.remove(this.onWalkFinish);
        if (myWalkScript.isCancelled()) {
            return;
        }

        if (myMan.getDirection() == 3) {
            // The man has reached the door, hand him over to the door from the street
            myMan.setWorldZ(z1 + 2.0F);
            myState = 3;
            myMan.setOutside(false);
            myEnteringTimer = 0.0F;
            // The man's point is mapped to global and then into the door clip's local space, so
            // his screen position carries over when he moves from the street life to the door.
            Point2 globalPoint = myMan.localToGlobal(myTempPoint);
            Point2 doorPoint = myDoor.getCurrentMc().globalToLocal(globalPoint);
            myMan.setX(doorPoint.getX());
            myMan.setY(doorPoint.getY());
            if (myMan.getStreetLife().isChild(myMan)) {
                myMan.getStreetLife().removeActor(myMan);
            }

            myDoor.addActor(myMan);
            myDoor.setOpened(false);
        } else {
            // After the exit walk he stands at z2 outside, the door closes and the script
            // finishes.
            myMan.setWorldZ(z2);
            myState = 6;
            myMan.getBody().stopAnimation();
            myMan.setOutside(true);
            myDoor.setOpened(false);
            finish();
        }

    };

    @Override
    protected void doFinish() {
        // The location is freed even when the run is cancelled. The threat flag and door closing
        // apply only to an uncancelled run, and exited() only after a completed entry.
        if (!myLocation.isBusy()) {
            DebugLog.logSevere("DoorScript.doStart(), the door is NOT busy");
        }

        myLocation.setBusy(false);
        if (!myIsCancelled) {
            myMan.setBigThreat(false);
            if (myDoor.isOpened() && myMan.isDisposed()) {
                myDoor.setOpened(false);
            }

            if (myState == 4) {
                myMan.exited();
            }
        }

    }

    @Override
    protected void doPlay(boolean play) {
        if (!myMan.isDisposed()) {
            boolean myPlay = false;
            // The body animates only while walking or entering, so it stays still during the exit
            // pause and after the end.
            if (play && (myState == 2 || myState == 3)) {
                myPlay = true;
            }

            ArmatureContainer body = myMan.getBody();
            body.setPlay(myPlay);
        }
    }

    @Override
    protected void doStart() {
        // This only logs; the script proceeds either way.
        if (this.myMan.getStreetLife().haveActor(this.myMan)) {
            DebugLog.logInfo("man entering door, man=" + ((DisplayObject) this.myMan).name);
        }

        int direction = this.direction;
        if (direction != -1) {
            this.myMan.setDirection(direction);
        }

        // With the door detached, this throws when Debug2.enabled and otherwise reports through
        // DebugLog.failWithStack. Either way none of the setup below runs.
        if (!this.myDoor.isAttached()) {
            String m = "door is not attached, man.disposed=" + this.myMan.isDisposed() + ", house.attached=" + this.myDoor.getHouse().isAttached();
            if (Debug2.enabled) {
                throw new RuntimeException(m);
            }

            DebugLog.failWithStack(m);
        } else {
            this.myMan.setBigThreat(true);
            this.myDoor.setOpened(true);
            this.myLocation.setBusy(true);
            ArmatureContainer body = this.myMan.getBody();
            body.setAnimationName("walk");
            if (this.myMan.getDirection() == 3) {
                this.myMan.setOutside(true);
                // z1 is the door's enter point projected into world z, and the walk targets that z
                // at the man's current x.
                this.z1 = this.myMan.getProjector().project(this.myDoor.enterScreenPoint.getY());
                ManVerticalWalkScript walkScript = new ManVerticalWalkScript(this.myMan);
                this.myWalkScript = walkScript;
                walkScript.checkTargetOnTick = true;
                walkScript.setTargetX(this.myMan.getWorldX());
                walkScript.setTargetZ(this.myMan.getProjector().project(this.myDoor.enterScreenPoint.getY()));
                this.myState = 2;
                walkScript.onFinishSignal.add(this.onWalkFinish);
                this.runSubScript(walkScript);
            }

            // On exit he starts in the door (outside false) with the front armature selected and
            // his animation stopped, waiting in state 5.
            if (this.myMan.getDirection() == 4) {
                body = this.myMan.getBody();
                Armature armature = body.selectArmature("Front");
                this.myArmature = armature;
                this.myExitingTimer = 0.0F;
                this.myState = 5;
                ArmatureContainer manBody = this.myMan.getBody();
                this.myMan.setOutside(false);
                manBody.stopAnimation();
                manBody.setPlay(false);
            }

            this.myMan.updateZSpeed();
        }
    }

    @Override
    protected void doTick(long delta) {
        if (this.myDoor.isDisposed()) {
            DebugLog.logSevere("DoorScript.doTick(), the door is already disposed");
        } else {
            if (myState == 3) {
                // delta accumulates in ms; past 2000 the entry is complete, and finish() leads to
                // exited() in doFinish.
                myEnteringTimer += delta;
                if (myEnteringTimer > 2000.0D) {
                    myState = 4;
                    myDoor.removeActor(myMan);
                    this.finish();
                }
            }

            if (myState == 5) {
                myExitingTimer += delta;
                if (myExitingTimer > 100.0D) {
                    // Move the man from the door back to the street, at a random spot within the door's radius
                    myState = 2;
                    myMan.setOutside(true);
                    myDoor.removeActor(myMan);
                    myMan.getStreetLife().addActor(myMan);
                    myMan.setWorldZ(myMan.getProjector().project(myDoor.enterScreenPoint.getY()));
                    // The x offset is 2 * enterRadius * (0.5 - random), which stays within plus or
                    // minus enterRadius; e.g. a radius of 10 and a random value of 0.2 give +6.
                    myMan.setScreenX((float) (myDoor.enterScreenPoint.getX() + (double) (2 * myDoor.enterRadius) * (0.5D - Math.random())));
                    myMan.setScreenY(myDoor.enterScreenPoint.getY());
                    myMan.setDirection(4);
                    ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
                    myWalkScript = script;
                    script.checkTargetOnTick = true;
                    script.setTargetX(myMan.getWorldX());
                    // On arrival at the caller-set z2, onWalkFinish ends the script.
                    script.setTargetZ(z2);
                    script.onFinishSignal.add(onWalkFinish);
                    runSubScript(script);
                }
            }

        }
    }

    public DoorScript(Man man, DoorLocation location) {
        super(man);
        this.direction = -1;
        this.z1 = Float.NaN;
        this.z2 = Float.NaN;
        this.myState = 0;
        this.myEnteringTimer = 0.0F;
        this.myExitingTimer = 0.0F;
        this.myTempPoint = new Point2();
        this.myLocation = location;
        this.myDoor = location.door;
    }

    public Door getDoor() {
        return this.myDoor;
    }

    public int getState() {
        return this.myState;
    }
}
