/*
 * Moves a man step by step towards a target depth and, when set, a target x. His facing and
 * armature are chosen once at start. Every tick then advances both coordinates by one shared step
 * and, if asked, finishes once both targets are met.
 */
package yo.lib.gl.town.man;

/**
 * Walks a man in depth, towards or away from the viewer, to targetZ; a target x, when set, is
 * approached at the same pace. Walking away (growing z) shows his back, walking towards the viewer
 * his front. With checkTargetOnTick the script finishes when the target is reached; otherwise it
 * walks on until it is cancelled.
 */
public class ManVerticalWalkScript extends ManScript {
    public boolean checkTargetOnTick = false;
    private float myTargetX = Float.NaN;
    private float myTargetZ = Float.NaN;

    public ManVerticalWalkScript(Man man) {
        super(man);
    }

    public void setTargetX(float value) {
        myTargetX = value;
    }

    public void setTargetZ(float value) {
        myTargetZ = value;
    }

    public float getTargetZ() {
        return myTargetZ;
    }

    @Override
    protected void doStart() {
        // Only a set target that differs from his depth changes his direction. With none, or when
        // he already stands there, he keeps his direction, and the armature follows it.
        if (!Float.isNaN(myTargetZ) && myTargetZ != myMan.getWorldZ()) {
            myMan.setDirection(myTargetZ > myMan.getWorldZ() ? 3 : 4);
        }
        myMan.getManBody().selectArmature(myMan.getDirection() == 4 ? "Front" : "Back");
        // This runs before the walk starts; every tick then takes its step from myMan.vz.
        myMan.updateZSpeed();
        startWalkAnimation();
    }

    @Override
    protected void doTick(long deltaMs) {
        // Both axes use the same step, so x and z move at one pace. For example, abs(vz) = 0.05
        // and deltaMs = 20 give a step of 1 on each axis per tick.
        float step = Math.abs(myMan.vz) * deltaMs;
        boolean reached = true;
        if (!Float.isNaN(myTargetZ)) {
            float z = myMan.getWorldZ();
            float dz = myTargetZ - z;
            // When what is left is within one step, he is set onto the target, so he never
            // overshoots. For example, z = 10, target 10.5 and step 1 give z = 10.5, and the axis
            // counts as reached.
            if (Math.abs(dz) > step) {
                z += Math.signum(dz) * step;
                reached = false;
            } else {
                z = myTargetZ;
            }
            myMan.setWorldZ(z);
        }
        if (!Float.isNaN(myTargetX)) {
            float x = myMan.getWorldX();
            float dx = myTargetX - x;
            if (Math.abs(dx) > step) {
                x += Math.signum(dx) * step;
                reached = false;
            } else {
                x = myTargetX;
            }
            myMan.setWorldX(x);
        }
        // An unset target counts as reached. So with neither target set and checkTargetOnTick on,
        // the script finishes on its first tick.
        if (checkTargetOnTick && reached) finish();
    }
}
