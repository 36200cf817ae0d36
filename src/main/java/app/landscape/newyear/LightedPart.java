/*
 * Tints a landscape part from a shared LightModel switch: while the light is on, the content gets
 * the stage's "light" color, and otherwise the plain color at distance 225. It listens to the
 * model's onSwitch event between attach and detach. It also retints on stage model changes that
 * report all or light.
 */
package app.landscape.newyear;

import app.render.ThreadStage;

import app.landscape.newyear.model.LightModel;

import rs.lib.mp.event.Listener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LightedPart extends LandscapePart {
	private LightModel lightModel;

	public LightedPart(String linkage, LightModel lightModel) {
		super(linkage);
		this.lightModel = lightModel;
	}

	private void update() {
		updateLight();
	}

	private void updateLight() {
		boolean isOn = lightModel.getState().light.on;

		// Both arrays come from the ThreadStage instance and are refilled by findColorTransform on
		// every call before use.
		float[] c1 = ThreadStage.Companion.getInstance().getTempColorTransform();
		float[] c2 = ThreadStage.Companion.getInstance().getLightTransform();
		
		stageModel.findColorTransform(c1, 225.0f);
		stageModel.findColorTransform(c2, 225.0f, "light");

		DisplayObject snowDob;
		DisplayObject target = dob;
		// If the content has a child named "snow", snow and body are tinted separately. Snow takes
		// the light color when the light is on and the "snow" color otherwise, and the tint below
		// goes to the "body" child instead of the whole part.
		if (dob instanceof DisplayObjectContainer) {
			snowDob = getContentContainer().getChildByName("snow");
			if (snowDob != null) {
				if (isOn) {
					snowDob.setColorTransform(c2);
				} else {
					float[] c3 = ThreadStage.Companion.getInstance().getSnowTransform();
					stageModel.findColorTransform(c3, 225.0f, "snow");
					snowDob.setColorTransform(c3);
				}
				// From now on the body is tinted instead of the whole content
				target = getContentContainer().getChildByName("body");
			}
		}
		if (isOn) {
			target.setColorTransform(c2);
		} else {
			target.setColorTransform(c1);
		}
	}

	/**
	 * Kept in a field so that doDetach can remove the same listener instance that doAttach added.
	 */
	private Listener<rs.lib.mp.event.Event> lightListener = (e) -> update();

	@Override
	protected void doAttach() {
		lightModel.getState().light.onSwitch.add(lightListener);
		update();
	}

	@Override
	protected void doDetach() {
		lightModel.getState().light.onSwitch.remove(lightListener);
	}

	@Override
	protected void doInit() {
		setDistance(225.0f);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			update();
			return;
		}

		if (delta.light) {
			updateLight();
		}
	}
}
