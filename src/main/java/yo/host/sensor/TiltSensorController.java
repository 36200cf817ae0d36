/*
 * Listens to the accelerometer and turns its samples into shake events and a smoothed tilt point.
 * setActive and setTiltEnabled both call updateRegistration, which registers the listener only
 * while the controller is active, at game rate when tilt is enabled and at UI rate otherwise. Each
 * sample first goes through shake detection. When tilt is enabled, the sample is then mapped to
 * the display rotation, scaled, low-pass filtered and converted to pitch and roll. setTilt
 * dispatches tiltChangedSignal only when the point moves beyond a per-axis tolerance.
 */
package yo.host.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.core.SystemContext;
import app.events.Signal;
import rs.lib.mp.display.Point2;

public class TiltSensorController {
	public Signal shakeSignal;
	public Signal tiltChangedSignal;
	private SensorEventListener listener;
	private boolean active;
	private boolean registered;
	private Sensor sensor;
	private SensorManager sensorManager;
	private float[] lastValues;
	private long lastShakeEventTime;
	private long lastSampleTime;
	private long lastShakeTime;
	private int shakeCount;
	private boolean tiltEnabled;
	private Point2 tilt;
	private float tiltToleranceX;
	private float tiltToleranceY;
	private float filteredRoll;
	private float filteredPitch;
	private Display display;

	public TiltSensorController() {
		super();
		listener = new SensorEventListener() {
			private void detectShake(float[] values) {
				long now = System.currentTimeMillis();
				// A gap of more than 500 ms since the last strong movement resets the count, so a
				// shake needs strong samples close together.
				if (now - lastShakeTime > 500) shakeCount = 0;
				// Samples less than 100 ms after the last measured one are not measured, but they
				// still overwrite lastValues below, so the next delta is taken from the most
				// recent sample.
				if (now - lastSampleTime > 100) {
					long diff = now - lastSampleTime;
					// Speed is the change in the y+z sum per ms, times 10000; for example, a
					// change of 4 over 110 ms gives about 364, which is above 350 and counts.
					float speed = Math.abs(values[1] + values[2] - lastValues[1] - lastValues[2]) / diff * 10000;
					if (speed > 350) {
						shakeCount++;
						// Two counted samples fire an event, but events are at least 1000 ms
						// apart.
						if (shakeCount >= 2) {
							if (now - lastShakeEventTime > 1000) {
								// detected shake
								lastShakeEventTime = now;
								shakeCount = 0;
								// Counters are reset even while shaking is disabled; only the
								// dispatch is skipped.
								if (shakeEnabled) shakeSignal.dispatch(null);
							}
						}
						lastShakeTime = now;
					}
					lastSampleTime = now;
				}
				lastValues[0] = values[0];
				lastValues[1] = values[1];
				lastValues[2] = values[2];
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				float[] values = event.values;
				detectShake(values);
				if (!tiltEnabled) {
					return;
				}
				// ROTATION_0, ROTATION_180 and any other rotation use values[0]; the 90 and 270
				// cases take the horizontal axis from values[1], with opposite signs.
				float sx = values[0];
				float sy = values[2];
				int rotation = display.getRotation();
				switch (rotation) {
					case Surface.ROTATION_90: {
						sx = -values[1];
						sy = values[2];
					}
					break;
					case Surface.ROTATION_270: {
						sx = values[1];
						sy = values[2];
					}
					break;
					default:
				}
				// Dividing by 9.8 brings each axis to about -1..1 at rest.
				sx /= 9.8f;
				sy /= 9.8f;
				// The first sample after activation is taken as is; after that, each sample moves
				// the filtered value only 5% of the way.
				if (!Float.isNaN(filteredPitch)) {
					// filter noise
					sx = filteredPitch * 0.95f + sx * 0.05f;
					sy = filteredRoll * 0.95f + sy * 0.05f;
				}
				filteredPitch = sx;
				filteredRoll = sy;
				float vx = sx;
				float pitch = (float)Math.asin(-vx);
				// asin gives NaN when |vx| exceeds 1; the fallback uses the sign asin(-vx) would
				// have, so vx < 0 gives +π/2.
				if (Float.isNaN(pitch)) {
					if (vx < 0) {
						pitch = (float)Math.PI / 2;
					}
					else {
						pitch = -(float)Math.PI / 2;
					}
				}
				float roll = (float)Math.asin(sy);
				if (Float.isNaN(roll)) {
					// A roll outside the asin range becomes π/2 for either sign of sy.
					roll = (float)Math.PI / 2;
				}
				// Pitch is doubled below π/4 and saturated beyond, then clamped to ±maxPitch and
				// rescaled to ±π/2; for example, 0.3 becomes 0.6, then 0.6/0.8727 ≈ 0.6875, then
				// ×π/2 ≈ 1.08.
				if (Math.abs(pitch) < Math.PI / 4) {
					pitch *= 2;
				}
				else if (pitch > 0) {
					pitch = (float)Math.PI / 2;
				}
				else {
					pitch = -(float)Math.PI / 2;
				}
				float maxPitch = 0.87266463f;
				if (pitch > maxPitch) pitch = maxPitch;
				if (pitch < -maxPitch) pitch = -maxPitch;
				pitch /= maxPitch;
				pitch = (float)(pitch * Math.PI / 2);
				// normalize
				float tr = 0.34906584f;
				float range = 1.0471976f;
				// Roll is floored at tr and mapped so that tr gives -π/4 and tr+range gives +π/4;
				// the largest roll, π/2, gives about 1.047.
				if (roll < tr) roll = tr;
				roll = roll - tr;
				roll /= range;
				roll = (float)((roll - 0.5) * Math.PI / 2);
				setTilt(pitch, roll);
			}
		};
		lastValues = new float[3];
		tilt = new Point2();
		shakeSignal = new Signal();
		tiltChangedSignal = new Signal();
		display = ((WindowManager)SystemContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		tiltToleranceX = 0.01f;
		tiltToleranceY = 0.05f;
		// NaN marks that no filtered value exists yet.
		filteredPitch = Float.NaN;
		filteredRoll = Float.NaN;
	}

	public void setActive(boolean active) {
		if (this.active == active) {
			return;
		}

		this.active = active;
		if (active) {
			// Reactivation clears the filter, so stale values from before the pause are not
			// blended in.
			filteredPitch = Float.NaN;
			filteredRoll = Float.NaN;
		}

		this.updateRegistration();
	}

	public void setTiltEnabled(boolean enabled) {
		if (this.tiltEnabled == enabled) {
			return;
		}
		this.tiltEnabled = enabled;
		if (!enabled) {
			// Disabling tilt resets the point to zero, which dispatches if the old point was
			// beyond the tolerance.
			this.setTilt(0, 0);
		}

		this.updateRegistration();
	}

	private void updateRegistration() {
		// The sensor manager and accelerometer are looked up once, on first use.
		if (this.sensorManager == null) {
			sensorManager = (SensorManager)SystemContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		boolean active = this.active;
		// The listener is always unregistered first, so a change of rate takes effect when it is
		// registered again.
		if (this.registered) {
			sensorManager.unregisterListener(listener, sensor);
			registered = false;
		}

		if (!active) {
			return;
		}

		int delay = tiltEnabled ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;
		sensorManager.registerListener(listener, sensor, delay);
		registered = true;
	}

	private synchronized void setTilt(float x, float y) {
		// The update is skipped only when both axes are within tolerance (0.01 for x, 0.05 for y);
		// a larger change on either axis is applied.
		if (Math.abs(tilt.getX() - x) < tiltToleranceX && Math.abs(tilt.getY() - y) < tiltToleranceY) return;
		tilt.setX(x);
		tilt.setY(y);
		tiltChangedSignal.dispatch(null);
	}

	/**
	 * Returns the live Point2 that setTilt mutates in place, so callers see later changes.
	 */
	public synchronized Point2 getTilt() {
		return tilt;
	}

	private boolean shakeEnabled = true;

	/**
	 * With shaking disabled, detected shakes are not dispatched.
	 */
	public void setShakeEnabled(boolean enabled) {
		this.shakeEnabled = enabled;
	}
}
