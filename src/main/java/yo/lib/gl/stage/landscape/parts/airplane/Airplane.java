/*
 * Drives one plane actor across the landscape, and a tap makes it fly one to three loops. The tap
 * handler sets the loop state and the target speeds, and tick then eases the rotation and forward
 * speed toward those targets each frame. Tick counts each pass over the start angle as a finished
 * loop and moves the plane along its heading. Once off the land's edge, the plane disposes itself,
 * but not during a loop. Stage model light changes update its color transform for as long as it is
 * added.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import app.core.Orientation;
import app.events.Signal;
import app.events.ValueEvent;
import app.render.RsMotionEvent;

import rs.lib.gl.display.TapDetector;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
    public static final String EVENT_EXIT = "exit";
	private float myStartRotation;
	/**
	 * Each plane loops only once, since myLoopSeen is never reset; later taps do nothing.
	 */
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(RsMotionEvent e) {
			if (myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = 0.0026179939f;
			rotationAcceleration = 1.7453293e-06f;
			targetSpeed = speed * RandomUtils.randomLerp(3.5f, 5);
			myState = LOOP;
			// Wraps the rotation into [0, 2π) so it can be compared with the wrapped angles in
			// tick, e.g. -0.1 becomes about 6.18.
			myStartRotation = (float) ((getRotation() + 2 * Math.PI) % (2 * Math.PI));
			myLoopCount = 1;
			// About 80% of taps give one loop, 15% give two (rnd from 0.05 to 0.2) and 5% give
			// three.
			float rnd = (float)Math.random();
			if (rnd < 0.05) {
				myLoopCount = 3;
			} else if (rnd < 0.2) {
				myLoopCount = 2;
			}
		}};
	
    public static int IDLE = 0;
    public static int LOOP = 1;
	private static int ourCounter = 0;
    protected int myState = IDLE;

	public float speed = 0.05f;
	public float preferredSpeed = 0.05f;
    public float targetSpeed = 0.05f;
    public float acceleration = 0.2E-3f;
    public float manualRotationSpeed = 5f;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = 1.7453293e-06f;
    public float identityDistance = 1000f;
    public float identityScale = 0.5f;
		
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapDetector myTapListener = new TapDetector();

    /**
     * Refreshes the color transform only for deltas that change all or the light, and ignores
     * events after disposal.
     */
    private Listener<Event> onStageModelChange = (event) -> {
        ValueEvent ev = (ValueEvent) event;
        if (isDisposed()) return;
        YoStageModelDelta stageDelta = (YoStageModelDelta) ev.value;
        if (stageDelta.all || stageDelta.light) {
            updateLight();
        }
    };


    public Airplane(LandscapeView view, DisplayObjectContainer content) {
        super(view, content);
        name = "airplane-" + ourCounter++;
		setMcDirection(1);
		distance = 1000;
		setInteractive(true);
	}

    @Override
    protected void doAdded() {
        super.doAdded();
        if (landscapeView != null) {
            landscapeView.getStageModel().onChange.add(onStageModelChange);
        }
        // The tap listener and stage listener added here are removed again in doRemoved, so add
        // and remove must stay paired.
        myTapListener.addListener(this, onTap);
        updateLight();
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    protected void doRemoved() {
        if (landscapeView != null) {
            landscapeView.getStageModel().onChange.removeListener(onStageModelChange);
        }
        myTapListener.removeListener();
        super.doRemoved();
    }

    public void down() {
		setRotation(getRotation()+manualRotationSpeed*Orientation.getSign(getDirection()));
	}

	public void exited() {
		dispose();
	}

	@Override
	public void setColor(int color) {
		getContainer().getChildByName("color").setColorLight(color);;
	}

	public Signal onExit = new Signal<>();

	@Override
	public void tick(long now) {
		// The now argument is used as the elapsed step, because every speed and acceleration below
		// is multiplied by it.
		super.tick(now);
		// set when the rotation passes the angle at which the loop started
		boolean horizon = false;
		if (rotationSpeed != 0) {
			float delta = -rotationSpeed * Orientation.getSign(getDirection()) * now;
			float current = (float) ((getRotation() + 2 * Math.PI) % (2 * Math.PI));
			// The new angle is wrapped too, so the crossing tests below work across the 0/2π seam.
			float r = (float) ((current + delta + 2 * Math.PI) % (2 * Math.PI));
			horizon = MathUtils.isBetweenWrapped(current, r, myStartRotation, delta < 0) || r == myStartRotation;
			boolean loop = MathUtils.isBetweenWrapped(current, r, (float) Math.PI, delta < 0) || r == (float) Math.PI;
			// Only the last remaining loop reacts to passing the top (π), so earlier loops keep
			// their full turn rate.
			if (loop && myLoopCount == 1) loop = true; else loop = false;
			// slow the rotation down after the top of the last loop
			if (loop) {
				rotationTargetSpeed = 0.0006981317f;
				rotationAcceleration = 1.0471975e-06f;
			}
			setRotation(r);
		}
		if (myState == LOOP && rotationSpeed != rotationTargetSpeed) {
			float acceleration = (rotationSpeed < rotationTargetSpeed) ? rotationAcceleration : -rotationAcceleration;
			acceleration = acceleration * now;
			// A positive product means the step still falls short of the target, otherwise it
			// snaps. For example, a gap of 0.001 with a step of 0.0032 gives a negative product,
			// so rotationSpeed becomes the target exactly.
			if ((rotationTargetSpeed - (rotationSpeed + acceleration)) * acceleration > 0) {
				rotationSpeed += acceleration;
			} else {
				rotationSpeed = rotationTargetSpeed;
			}
		}
		// Crossing the start angle finishes one loop. At zero loops left the turn stops, keeping
		// whatever angle the plane reached.
		if (horizon && myState == LOOP) {
			myLoopCount--; 
			if (myLoopCount == 0) {
				myState = IDLE;
				rotationSpeed = 0;
				rotationTargetSpeed = 0;
			}
			else if (Math.random() < 0.5f) {
				// With one loop left, there is a 50% chance of a 20% higher target speed.
				if (myLoopCount == 1) targetSpeed *= 1.2;
			}
		}
		if (speed != targetSpeed) {
			float acceleration = (speed < targetSpeed) ? this.acceleration : -this.acceleration;
			acceleration = acceleration * now;
			if ((targetSpeed - (speed + acceleration)) * acceleration > 0) {
				speed += acceleration;
			} else {
				speed = targetSpeed;
			}
		}
		// Farther planes move slower on screen: distance 2000 with identityDistance 1000 gives
		// scale 0.5.
		float scale = identityDistance/distance;
		float r = getRotation();
		// Direction 2 adds π. At rotation 0, direction 1 gets dx = -speed (leftward) and direction
		// 2 gets +speed (rightward).
		if (getDirection() == 2) r = (float)(r+Math.PI);
		float sina = (float)-Math.sin(r);
		float cosa = (float)-Math.cos(r);
		float dx = cosa * speed * now * scale;
		float dy = sina * speed * now * scale;
		setWorldX(getWorldX() + dx);
		setWorldY(getWorldY() + dy);
		if (dx <0) {
			if (getWorldX() + getWidth() < 0) {
				// While looping, the plane may cross the edge and come back, so it exits only in
				// IDLE.
				if (myState != LOOP) {
					exited();
					return;
				}
			}
		} else {
			if (getWorldX() - getWidth() > landscapeView.land.getWidth()) {
				if (myState != LOOP) {
					exited();
				}
			}
		}
	}
	
	public void up() {
		setRotation(getRotation()-manualRotationSpeed*Orientation.getSign(getDirection()));
	}

	protected void updateLight() {
	    if (landscapeView == null) return;
        // The color lookup key is 1000 plus the plane's distance, so planes at different depths
        // get different tints.
        float color = 1000;
        color += distance;
        float[] cxf = requestColorTransform();
        landscapeView.getStageModel().findColorTransform(cxf, color);
        applyColorTransform();
    }
	
	
}
