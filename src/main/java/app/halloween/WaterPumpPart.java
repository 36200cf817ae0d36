/*
 * Animates a wind-driven water pump. update converts the 2D wind speed into a signed wheel
 * rotation speed and tints body, wheel, vane and snow for the current light. A ticker listener
 * added on attach turns the wheel each frame. The listener reads rotationSpeed, which update
 * rewrites on full, weather or light changes, so the wheel follows the wind until detach removes
 * the listener.
 */
package app.halloween;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.color.ColorMath;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterPumpPart extends LandscapePart {
    private DisplayObject body;
    private DisplayObject wheel;
    private DisplayObject snow;
    private DisplayObject vane;
    private float rotationSpeed;

    private Listener<Event> tickerListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
		    // Converts the tick duration from milliseconds to seconds so the turn does not depend
		    // on frame rate; at 0.157 rad/s a 16 ms tick adds about 0.0025 rad.
		    float t = stageModel.ticker.deltaMs / 1000f;
		    float delta = rotationSpeed * t;
		    wheel.setRotation(wheel.getRotation() + delta);
        }
	};

    public WaterPumpPart () {
    	super("waterPump");
    	rotationSpeed = 0;
    }

    private void update () {
        float windSpeed = stageModel.getWindSpeed2d();

        // wheel speed in radians per second grows with the square of the wind speed
        rotationSpeed = (float) (windSpeed * windSpeed * Math.PI / 180.0);
        // Squaring drops the sign, so it is restored here: a wind of -3 gives 9 * π / 180 ≈ 0.157,
        // negated to -0.157.
        if (windSpeed < 0) {
            rotationSpeed = -rotationSpeed;
        }

		stageModel.light.isDarkForHuman();

		DisplayObjectContainer stage = (DisplayObjectContainer)dob;

		float[] bodyTransform = body.requestColorTransform();
        stageModel.findColorTransform(bodyTransform, 1200);
        body.applyColorTransform();

        DisplayObject wheel = this.wheel;
        float[] wheelTransform = wheel.requestColorTransform();
        // Wheel and vane copy the body's transform rather than looking up their own, so all three
        // are lit alike.
        ColorMath.instance.copy(bodyTransform, wheelTransform);
        wheel.applyColorTransform();

        DisplayObject vane = this.vane;
        float[] vaneTransform = vane.requestColorTransform();
        ColorMath.instance.copy(bodyTransform, vaneTransform);
        vane.applyColorTransform();

		DisplayObject snow = this.snow;
        if (snow != null) {
            float[] snowTransform = snow.requestColorTransform();
            stageModel.findColorTransform(snowTransform, 1200, "snow");
            snow.applyColorTransform();
		}
    }
	
	@Override
	protected void doAttach() {
        body = getContentContainer().getChildByName("body");
        snow = getContentContainer().getChildByName("snow");
        // Without a "body" child the whole content container is tinted; vane and wheel have no
        // such fallback and are used unchecked in update.
        if (body == null) {
        	body = getContentContainer();
		}
        vane = getContentContainer().getChildByName("vane");
        wheel = getContentContainer().getChildByName("wheel");

		// Runs before the listener is added, so the first tick already has a rotation speed.
		update();

		stageModel.ticker.onTick.add(tickerListener);
	}
	
	@Override
	protected void doDetach() {
	    stageModel.ticker.onTick.remove(tickerListener);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) {
			update();
		}
	}


}
