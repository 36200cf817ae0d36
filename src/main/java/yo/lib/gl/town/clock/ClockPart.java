/*
 * Turns the hour and minute hands of a clock clip to the scene's local time. The hands are looked
 * up by name on attach and set at once. They are set again on every stage model change, and
 * detaching drops them so updateTime does nothing until the next attach.
 */
package yo.lib.gl.town.clock;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A clock face whose "hourHand" and "minuteHand" show the local time of the scene.
 */
public class ClockPart extends StaticObjectPart {
	private DisplayObject myHourHand;
	private DisplayObject myMinuteHand;

	public ClockPart(String path, float distance) {
		super(path, distance);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		DisplayObjectContainer container = getContentContainer();
		// The null checks in updateTime let a clip lack either hand.
		myHourHand = container.getChildByName("hourHand");
		myMinuteHand = container.getChildByName("minuteHand");
		updateTime();
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myHourHand = null;
		myMinuteHand = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		updateTime();
	}

	private void updateTime() {
		float hour = stageModel.moment.getLocalRealHour();
		float twoPi = (float) (2 * Math.PI);
		// One turn per 12 hours: hour 15.5 gives 3.5 / 12 of a full turn of 2π.
		if (myHourHand != null) myHourHand.setRotation(twoPi * (hour % 12) / 12);
		// The minute hand takes the fraction of the hour, so 15.5 gives half a turn.
		if (myMinuteHand != null) myMinuteHand.setRotation(twoPi * (hour % 1));
	}
}
