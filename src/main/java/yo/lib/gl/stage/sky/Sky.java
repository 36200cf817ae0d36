/*
 * Base display object for a sky. It owns a SkyModel built over the stage model and forwards the
 * model's change events to doSkyModelChange, which subclasses override. The listener is attached
 * only while the content is visible, so changes made while hidden reach no subclass. dispose
 * releases the model and drops the stage reference.
 */
package yo.lib.gl.stage.sky;

import app.events.ValueEvent;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;

public class Sky extends SizedObject {
	protected SkyModel myModel;
	protected YoStage myYoStage;

	public Sky(YoStage stage) {
		myYoStage = stage;
		myModel = new SkyModel(myYoStage.getModel());
		myModel.useHackScreenGap = false;
	}
	
	@Override
	protected void doDispose () {
		super.doDispose();
		myYoStage = null;
		myModel.dispose();
		myModel = null;
	}

	
	public SkyModel getModel () {
		return myModel;
	}
	
	public YoStage getYoStage () {
		return myYoStage;
	}


	/**
	 * Gives each SizedObject child this object's size at origin 0,0; children of other types are
	 * left as they are.
	 */
	protected void layoutExpandChildren() {
		for(DisplayObject dob: getChildren()) {
			if (!(dob instanceof SizedObject)) continue;
			SizedObject o = (SizedObject)dob;
			o.setBounds(0, 0, getWidth(), getHeight());
		}
	}
	
	protected void doSkyModelChange(ValueEvent e) {}

	private Listener onSkyModelChange =  new Listener<Event>() { @Override
	public void onEvent(Event e) {
		ValueEvent ve = (ValueEvent)e;
		doSkyModelChange(ve);
	} };

	@Override
	protected void setContentVisible(boolean value) {
		// The guard means repeated calls with the same value never add the listener twice or
		// remove one that is absent.
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		if (value) {
			myModel.onChange.add(onSkyModelChange);
		}
		else {
			myModel.onChange.remove(onSkyModelChange);
		}
	}
}
