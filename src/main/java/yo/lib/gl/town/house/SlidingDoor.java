/*
 * Animates a door display object between a closed and an open angle by rewriting its custom
 * transform, anchored at its left or right edge. A Timer fires roughly every 33 ms and each event
 * runs tick(), which steps myAngle toward myTargetAngle. update() then rebuilds the matrix from
 * myAngle, the recorded location and the measured size. open() and close() only set the target and
 * start the timer, which stops itself once the target is reached. selectDob() records the object's
 * place and size, and puts them back on the previous object when the door moves to another one.
 */
package yo.lib.gl.town.house;

import engine.core.math.TransformUtils;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MatrixUtils;
import rs.lib.mp.display.Point2;
import rs.lib.mp.time.Timer;

/**
 * Door that opens by squeezing its width instead of turning in 3d.
 * There are 2 variations - left and right
 */
public final class SlidingDoor  {
	public static final int LEFT = 1;

	public static final int RIGHT = 2;
	
	public static final Companion Companion = new Companion();

	DisplayObject myDob;
	/**
	 * Angle the door closes to, 0 by default; isOpen() reports true whenever myAngle is above it.
	 */
	private float minAngle;
	private float myAngle;
	private float myTargetAngle;

	/**
	 * At 540 degrees per second, a full swing from 0 to 180 takes 180 / 540, about a third of a
	 * second.
	 */
	private float mySpeedAnglePerSecond = 540;

	/**
	 * Location and size captured by selectDob(); update() positions the door from these rather
	 * than from the object's current x and y.
	 */
	private Point2 myLocation;
	private final Point2 mySize = new Point2();

	private float maxAngle = 180;

	/**
	 * Will open/close on left or right, LEFT or RIGHT
	 */
	private int pivotAxis = 1;

	private final Timer myTimer;

	public SlidingDoor(DisplayObject dob) {
		if (dob != null) {
			selectDob(dob);
		}

		// The long cast truncates the period to 33.
		this.myTimer = new Timer((long) 33.33333f);
		// Field initializers run before the constructor body, so the tick listener already exists
		// here.
		this.myTimer.getEvent().addListener(this.tick);
	}

	public SlidingDoor() {
		this(null);
	}

	private final void selectDob(DisplayObject dob) {
		if (this.myDob != null) {
			if (this.myDob == dob) {
				return;
			}
		}

		if (this.myDob != null) {
			// Give the previous object back its original place and size
			DisplayObject oldDob = this.myDob;
			oldDob.setX(this.myLocation.getX());
			oldDob.setY(this.myLocation.getY());

			DisplayUtil.instance.setWidth2(oldDob, this.mySize.getX());
			DisplayUtil.instance.setHeight2(oldDob, this.mySize.getY());
		}

		this.myDob = dob;
		// The transform is reset to identity before the location and bounds below are captured.
		dob.setCustomTransform(MatrixUtils.INSTANCE.identityMat3());
		
		this.myLocation = new Point2(dob.getX(), dob.getY());
		DisplayUtil.instance.measureBounds(dob, this.mySize);
	}

	/**
	 * Scales the door horizontally by the angle, around its left or right edge.
	 */
	private final void update() {
		if (this.myDob == null) {
			return;
		}

		DisplayObject dob = this.myDob;
		float[] transform = dob.getCustomTransform();
		int axis = this.pivotAxis;
		if (axis == LEFT) {
			TransformUtils.loadIdentity(transform);
			TransformUtils.translate(transform, 0.0F, 0.0F);
			// The first value passed to rotate is 1 at angle 0, 0 at 90 and -1 at 180.
			TransformUtils.rotate(transform, -((this.myAngle - 90.0F) / 90.0F), 1.0F);
			float x = this.myLocation.getX();
			x -= dob.getPivotX();
			float y = this.myLocation.getY();
			TransformUtils.translate(transform, x, y - dob.getPivotY());
		} else if (axis == RIGHT) {
			TransformUtils.loadIdentity(transform);
			// Shifting left by the width first makes the right edge the fixed point; the later
			// translate adds the width back, so that edge stays at location x plus width.
			TransformUtils.translate(transform, -this.mySize.getX(), 0.0F);
			TransformUtils.rotate(transform, -((this.myAngle - 90.0F) / 90.0F), 1.0F);
			float x = this.myLocation.getX();
			x += this.mySize.getX();
			x -= dob.getPivotX();
			float y = this.myLocation.getY();
			TransformUtils.translate(transform, x, y - dob.getPivotY());
		}

		dob.customTransformUpdated();
	}

	public final void close() {
		// The door is already at or below the closed bound, so no animation starts.
		if (this.myAngle <= this.minAngle) {
			return;
		}

		this.myTargetAngle = this.minAngle;
		this.myTimer.start();
	}

	public final void dispose() {
		this.myTimer.getEvent().removeListener(this.tick);
		this.myTimer.stop();
	}

	public final float getMaxAngle() {
		return this.maxAngle;
	}

	public final float getMinAngle() {
		return this.minAngle;
	}

	public final int getPivotAxis() {
		return this.pivotAxis;
	}

	public final boolean isOpen() {
		return this.myAngle > this.minAngle;
	}

	public final void open() {
		if (this.myAngle >= this.maxAngle) {
			return;
		}

		this.myTargetAngle = this.maxAngle;
		this.myTimer.start();
	}

	public final void setDob(DisplayObject value) {
		if (this.myDob != null) {
			if (this.myDob == value) {
				return;
			}
		}

		this.selectDob(value);
		this.update();
	}

	/**
	 * Changing a bound does not move myAngle; the door only travels to the new bound on the next
	 * open() or close().
	 */
	public final void setMaxAngle(float value) {
		if (this.maxAngle == value) {
			return;
		}

		this.maxAngle = value;
		this.update();
	}

	public final void setMinAngle(float value) {
		if (this.minAngle == value) {
			return;
		}

		this.minAngle = value;
		this.update();
	}

	/**
	 * For values other than LEFT or RIGHT, update() leaves the matrix as it is.
	 */
	public final void setPivotAxis(int value) {
		if (this.pivotAxis == value) {
			return;
		}

		this.pivotAxis = value;
		this.update();
	}

	public final void setPlay(boolean play) {
		this.myTimer.setPlay(play);
	}

	public final void tick() {
		long elapsed = this.myTimer.getElapsed();
		// For example, 33 ms elapsed gives 540 * 33 / 1000 = 17.82 degrees.
		float step = this.mySpeedAnglePerSecond * elapsed / 1000.0F;
		if (this.myTargetAngle > this.myAngle) {
			this.myAngle += step;
			// Overshoot is clamped to the target and the timer stopped, so the door ends exactly
			// on the bound.
			if (this.myAngle > this.myTargetAngle) {
				this.myTimer.stop();
				this.myAngle = this.myTargetAngle;
			}
		} else if (this.myTargetAngle < this.myAngle) {
			this.myAngle -= step;
			if (this.myAngle < this.myTargetAngle) {
				this.myTimer.stop();
				this.myAngle = this.myTargetAngle;
			}
		} else {
			// The door is already on target, so the timer is stopped without moving.
			this.myTimer.stop();
		}

		this.update();
	}

	/**
	 * Forwards each timer event to tick(); it is kept in a field so dispose() can remove the same
	 * listener instance.
	 */
	private final Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			SlidingDoor.this.tick();
		}
	};

	public static final class Companion {
		private Companion() {
		}
	}
}
