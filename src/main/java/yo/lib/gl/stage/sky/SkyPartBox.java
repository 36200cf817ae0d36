/*
 * Base for a single sky layer. It holds the Sky it belongs to and reaches the model through that
 * sky, so the sky's model must still exist whenever these getters run. Like Sky, it listens to
 * model changes only while its content is visible and routes them to doSkyChange.
 */
package yo.lib.gl.stage.sky;

import app.events.ValueEvent;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

public class SkyPartBox extends SizedObject {
	protected Sky mySky;

	public SkyPartBox(Sky sky) {
		mySky = sky;
	}

	
	public SkyModel getSkyModel () {
		return mySky.getModel();
	}

	public YoStageModel getStageModel () {
		return getSkyModel().stageModel;
	}

	protected void layoutExpandChildren() {
		for(DisplayObject dob: getChildren()) {
			if (!(dob instanceof SizedObject)) continue;
			SizedObject o = (SizedObject)dob;
			o.setBounds(0, 0, getWidth(), getHeight());
		}
	}
	
	protected void doSkyChange(ValueEvent e) {}

	private Listener onSkyModelChange =  new Listener<Event>() { @Override
	public void onEvent(Event e) {
		ValueEvent ve = (ValueEvent)e;
		doSkyChange(ve);
	} };

	@Override
	protected void setContentVisible(boolean value) {
		// The same guard as in Sky: repeated calls with one value change nothing.
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		if (value) {
			getSkyModel().onChange.add(onSkyModelChange);
		}
		else {
			getSkyModel().onChange.remove(onSkyModelChange);
		}
	}
}
