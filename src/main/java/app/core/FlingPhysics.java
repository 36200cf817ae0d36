/*
 * Keeps a two-coefficient model in which targetPosition × (v − restPosition) = y × v, used to map
 * positions and velocities against a wheel position and to project between height and depth.
 * solveCoefficients, setRestPosition or setFrictionFromSize set the coefficients; a non-NaN
 * fixedRatio replaces them with a plain ratio, and a NaN restPosition makes the scale and predict
 * methods return their input. frictionEnabled gates scalePosition and scaleVelocity; scrollEnabled
 * gates predictPosition and unscalePosition.
 */
package app.core;

import app.events.Signal;

public class FlingPhysics {

    public Signal listeners = new Signal();
    private float fixedRatio = Float.NaN;
    private float restPosition = 0;
    private float targetPosition = 0;
    private float startVelocity = 0;
    private boolean frictionEnabled = true;

	public FlingPhysics() {

	}

    /**
     * Fits both points: y0=1, v0=2, y1=2, v1=3 give m = 6/4 = 1.5 and target 2/0.5 = 4, and 4 × (3
     * − 1.5) = 2 × 3 checks the second; equal y·v products make the divisor zero.
     */
    public void solveCoefficients(float y0, float v0, float y1, float v1) {
        float product = y0 * v0;
        float m = v0 * v1 * (y1 - y0) / (v1 * y1 - product);
        new FlingPhysics();
        this.targetPosition = product / (v0 - m);
        this.restPosition = m;
    }

    public float unscalePosition(float value, float wheelPosition) {
        if (!this.scrollEnabled) {
            return value;
        }
        if (!Float.isNaN(this.fixedRatio)) {
            return value / this.fixedRatio;
        }
        if (Float.isNaN(this.restPosition)) {
            return value;
        }
        // Inverts predictPosition: with target 4, rest 1.5 and wheel 3, c is 0.5 and 3 maps back
        // to (3 − 2)/0.5 = 2.
        float currentPosition = (wheelPosition - this.restPosition) / wheelPosition;
        return (value - (currentPosition * this.targetPosition)) / (1.0f - currentPosition);
    }
    
    public float scalePosition(float value, float wheelPosition) {
        if (!this.frictionEnabled) {
            return value;
        }
        if (!Float.isNaN(this.fixedRatio)) {
            return this.fixedRatio * value;
        }
        if (Float.isNaN(this.restPosition)) {
            return value;
        }
        // scaleVelocity is its inverse: rest 1.5 and wheel 3 turn 2 into 1 here and 1 back into 2
        // there.
        return (value * this.restPosition) / wheelPosition;
    }

    public float predictPosition(float value, float wheelPosition) {
        if (!this.scrollEnabled) {
            return value;
        }
        if (!Float.isNaN(this.fixedRatio)) {
            return this.fixedRatio * value;
        }
        if (wheelPosition == 0.0f) {
            return value;
        }
        if (Float.isNaN(this.restPosition)) {
            return value;
        }
        // Moves value toward targetPosition by (wheel − rest)/wheel: target 4, rest 1.5 and wheel
        // 3 turn 2 into 3.
        return value + (this.targetPosition - value) * (wheelPosition - this.restPosition) / wheelPosition;
    }

    public void setFrictionFromSize(int size, int wheelPosition, float restingPercent) {
        // Example: 0.5 of size 1000 over wheel position 250 sets restPosition 2.
        this.setRestPosition((restingPercent * size) / wheelPosition);
    }

    public float scaleVelocity(float value, float wheelPosition) {
        if (!this.frictionEnabled) {
            return value;
        }
        if (!Float.isNaN(this.fixedRatio)) {
            return value / this.fixedRatio;
        }
        if (Float.isNaN(this.restPosition)) {
            return value;
        }
        return (wheelPosition * value) / this.restPosition;
    }

    public float predictRestPosition(float restThreshold) {
        // Solves the model for v at height y: with target 4 and rest 1.5, y=2 gives 1.5/0.5 = 3; y
        // equal to targetPosition divides by zero.
        return this.restPosition / (1.0f - (restThreshold / this.targetPosition));
    }

    public void reset() {
    }

    public void setRestPosition(float value) {
        this.restPosition = value;
    }

    public void setStartVelocity(float velocity) {
        this.startVelocity = velocity;
    }

    public float getScaleForFrame(float frameDuration) {
        if (!Float.isNaN(this.fixedRatio)) {
            return this.fixedRatio;
        }
        if (this.startVelocity == 0.0f || frameDuration == 0.0f) {
            return 1.0f;
        }
        return this.startVelocity / frameDuration;
    }

    public float getStartVelocity() {
        return this.startVelocity;
    }

    private boolean scrollEnabled = true;

    public void setScrollEnabled(boolean value) {
        this.scrollEnabled = value;
    }
    

    public void setFrictionEnabled(boolean value) {
        this.frictionEnabled = value;
    }

    /**
     * The depth seen at screen height y, as predictRestPosition.
     */
    public float project(float y) {
        return predictRestPosition(y);
    }

    /**
     * The screen height of depth z, the inverse of project(); x plays no part in this projection.
     */
    public float projectY(float x, float z) {
        // With target 4 and rest 1.5, z=3 gives 2, matching project(2) = 3.
        return targetPosition * (1 - restPosition / z);
    }

    /**
     * The perspective scale at depth z: 1 at the depth |restPosition|, smaller farther away.
     */
    public float getScale(float z) {
        return Math.abs(restPosition / z);
    }
}
