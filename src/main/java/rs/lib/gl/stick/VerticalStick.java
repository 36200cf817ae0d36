/*
 * Simulates a stick that leans toward a target angle and swings until it settles, rotating an
 * optional display object to match. A timer ticks at a fixed rate; each tick integrates the angle
 * from the current and previous angle, clamps it, and applies the rotation. Setters that change
 * the motion mark it as needing updates and restart the timer; a tick stops the timer once the
 * motion settles, and disabling stops it too. angleChanged fires whenever the angle changes.
 */
package rs.lib.gl.stick;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class VerticalStick {
	public float maxAngle = 90;
	
	protected DisplayObject displayObject;
	public Signal angleChanged;
	
	private static float tickRate = 25;
	private float timeStep;
	
	private boolean enabled = false;
	private boolean needsUpdate = false;
	
	private Timer timer;
	
	private Listener tickListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (disposed) {
				DebugLog.logSevere("VerticalStick.tick(), the object instanceof already disposed");
				return;
			}
			tick();
			applyAngle();
		}
		
	};
	
	private void applyAngle()
	{
		applyRotation(angle);
	}
	
	private float computeTarget()
	{
		// The pull shrinks as the stick leans: with target 10 and friction 1 it is 10 at angle 0
		// and 0 at angle 10.
		float result = target - angle * friction;
		return result;
	}
	
	private float friction = 1;
	public void setFriction(float value)
	{
		if( friction == value ) return;
		friction = value;
		
		needsUpdate = true;
		updateTimer();
	}
	
	// The timer runs only while the stick is enabled and still moving
	private void updateTimer()
	{
		boolean newTimerState = enabled && needsUpdate;
		if(timer.isRunning() == newTimerState) return;
		
		if(newTimerState)
			timer.start();
		else
			timer.stop();
	}
	
	private float smoothing = 0.8f;
	private float target = 0;
	private float angle = 0;
	private float velocity = 0;
	protected void applyRotation(float ang)
	{
		if (displayObject == null)
		{
			return;
		}
		
		displayObject.setRotation((float) (ang * Math.PI / 180));
	}
	
	public VerticalStick() {
		this(null);
	}

	/**
	 * After dispose, any tick that still arrives is logged and ignored.
	 */
	public void dispose()
	{
		timer.getOnTick().remove(tickListener);
		timer.stop();
		disposed = true;
	}

	public DisplayObject getDisplayObject()
	{
		return displayObject;
	}
	
	public VerticalStick(DisplayObject displayObj) {
		displayObject = displayObj;
		
		angleChanged = new Signal();

		// 25 ticks per second give a step of 0.04 s, so a 40 ms delay scaled by
		// DebugLog.timeScale.
		timeStep = 1 / tickRate;
		long delay = (long) (Math.max(0, timeStep * 1000) * DebugLog.timeScale);

		timer = new Timer(delay);
		timer.getOnTick().add(tickListener);

		enabled = true;
		updateTimer();
	}
	
	private boolean disposed = false;
	
	private void tick() {
		float t = computeTarget();
		float time = timeStep;
		float accel = t * time * time;
		// velocity holds the previous angle, so spring is the last step's change. From rest with
		// target 10: accel = 10 * 0.04 * 0.04 = 0.016, giving angle 0.016; the next tick adds 0.8
		// * 0.016 plus about 0.016, reaching about 0.045.
		float spring = angle - velocity;
		float val = smoothing * spring + accel + angle;
		velocity = angle;
		boolean hitMaxThreshold = true;
		// Clamp to the allowed range and reflect the motion back
		if (val > maxAngle)
		{
			// The previous angle is mirrored past the limit so the next step reverses: going from
			// 88 to 92 leaves angle 90 with previous 92, so the following spring is -2.
			velocity = maxAngle - angle + maxAngle;
			val = maxAngle;
		}
		else if (val < -90)
		{
			velocity = -90 - angle + -90;
			val = -90;
		}
		else
		{
			hitMaxThreshold = false;
		}
		
		setAngle(val);
		
		// Stop ticking once the motion has settled
		if (Math.abs(spring) + Math.abs(accel) < 0.01f || (hitMaxThreshold && Math.abs(spring) < 0.01f))
		{
			needsUpdate = false;
			updateTimer();
		}
	} 

	public void reset()
	{
		setAngle(0);
		// Making the previous angle equal to the current one removes any remaining swing.
		velocity = angle;
		applyAngle();
	}
	
	private void setAngle(float value) {
		if(angle == value) return;
		
		angle = value;
		angleChanged.dispatch(null);
	
	}

	public void setDisplayObject(DisplayObject displayObj) {
		displayObject = displayObj;
		applyAngle();
	}

	public void setEnabled(boolean value)
	{
		if (enabled == value)
		{
			return;
		}
		
		enabled = value;
		updateTimer();
	}

	public void setLabel(String value) {
	}
	
	public void setSmoothing(float value) {
		smoothing = value;
		needsUpdate = true;
		updateTimer();
	}

	public void setTarget(float value) {
		if(target == value) return;
		
		target = value;
		
		needsUpdate = true;
		updateTimer();
	}
	

	/**
	 * The force that leans the stick, as the angle in degrees it is pulled towards.
	 */
	public void setForce(float value)
	{
		if (target == value) return;
		target = value;
		needsUpdate = true;
		updateTimer();
	}
}
