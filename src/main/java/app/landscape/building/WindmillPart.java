/*
 * Turns a windmill wheel at a rate derived from the 2D wind speed and tints the wheel for the
 * current light. The constructor keeps the distance in rotationSpeed, which later serves as the
 * color-transform distance, and adds a static "house" child at that distance. doAttach registers a
 * tick listener and looks up the "wheel" child, so both the listener and updateLight depend on
 * attach having run first. Detach unregisters the listener and drops the wheel.
 */
package app.landscape.building;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import app.render.DisplayUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WindmillPart extends LandscapePart {
	private Listener tickListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			// The rotation advances windAngle radians per second, scaled by the tick length:
			// windAngle 0.5 over a 20 ms tick adds 0.01.
			float dt = getStageModel().ticker.deltaMs / 1000f;
			float da = windAngle * dt;
			wheel.setRotation(wheel.getRotation() + da);
		}
	};
	private float rotationSpeed = 0;
	private float windAngle = 0;
	private DisplayObject wheel;
	private float[] colorTransform = ColorMath.instance.createIdentity();

	public WindmillPart (String name, float distance) {
		super(name);
		rotationSpeed = distance;
		StaticObjectPart house = new StaticObjectPart("house", distance);
		add(house);
	}
	
	private void update () {
		float wind = stageModel.getWindSpeed2d();
		// The angle grows with the square of the wind, read as degrees: a wind of 3 gives 9
		// degrees, about 0.157 radians. The next line restores the sign that squaring loses, so
		// negative wind turns the wheel the other way.
		windAngle = (float)(wind * wind * Math.PI / 180);
		if (wind < 0) windAngle = -windAngle;
		updateLight();
	}
	
	private void updateLight () {
		stageModel.findColorTransform(colorTransform, rotationSpeed);
		DisplayUtil.applyColorTransform(wheel, colorTransform);
	}

	@Override
	protected void doAttach() {
		getStageModel().ticker.onTick.add(tickListener);
		wheel = getContentContainer().getChildByName("wheel");
		update();
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(tickListener);
		wheel = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		// Weather changes rerun the full update because the spin rate comes from the wind.
		if (deltas.all || deltas.weather) {
			update();
		}
		else if (deltas.light) {
			updateLight();
		}
	}
}
