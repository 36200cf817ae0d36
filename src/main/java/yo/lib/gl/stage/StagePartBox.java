/*
 * Base for stage parts that react to stage model changes. It subscribes to the model's onChange
 * only while its content is visible, and forwards each event to the overridable doStageChange
 * hook.
 */
package yo.lib.gl.stage;

import app.audio.AudioSession;
import app.events.ValueEvent;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends SizedObject {
	private Listener<Event> onStageModelChange = (event)-> {
			doStageChange((ValueEvent)event);
		};
	protected YoStage myYoStage;

	public StagePartBox(YoStage yoStage)
	{
		myYoStage = yoStage;
	}

	public YoStageModel getModel()
	{
		return myYoStage.getModel();
	}

	public AudioSession getSoundManager()
	{
		return getModel().soundManager;
	}
	
	@Override
	protected void setContentVisible(boolean value)
	{
		// The early return keeps the listener from being added or removed twice for repeated calls
		// with the same value.
		if (myIsContentVisible == value) return;
		super.setContentVisible(value);
		if (value) {
			getModel().onChange.add(onStageModelChange);
		}
		else {
			getModel().onChange.remove(onStageModelChange);
		}
	}

	/**
	 * Does nothing by default, so subclasses override it to react to model changes while visible.
	 */
	protected void doStageChange(ValueEvent e) {
	}
}
