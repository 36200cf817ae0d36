/*
 * Shows or hides one house's light_mc and tints it and body_mc for distance 200. The light is
 * visible only when the stage light is dark for a human and the MomentTicker state is "wake", and
 * for a spec of kind "tower" also only when the day of week is 7 or 1. The ticker, built on each
 * attach over the stage moment, gets "sleep" and "wake" triggers from spec.depth and spec.width
 * and rechecks the light on every change; stage changes to light, all or astro data also recolor
 * the body.
 */
package village.landscape;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.MomentTicker;
import rs.lib.time.TimeTrigger;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HouseLightPart extends LandscapePart {
    private HouseSpec spec;
	private MomentTicker ticker;
	private GarlandPart garland;

	public HouseLightPart(String name, HouseSpec spec) {
		super(name);
		this.spec = spec;
        HouseSpec info = spec;
        if (info.hasGarland) {
			this.garland = new GarlandPart("garland_mc");
			add(this.garland);
		}
    }

    private Listener<rs.lib.mp.event.Event> lightListener = event -> {
		this.updateHouseLight();
	};
	
	private void updateLight() {
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		setDistanceColorTransform(body, 200f);
		updateHouseLight();
	}

	@Override
	protected void doAttach() {
		this.ticker = new MomentTicker(this.stageModel.moment);
		this.ticker.onChange.add(this.lightListener);
		ArrayList<TimeTrigger> triggers = new ArrayList<>();
		TimeTrigger sleepTrigger = new TimeTrigger(this.spec.depth, "sleep");
		triggers.add(sleepTrigger);
		TimeTrigger wakeTrigger = new TimeTrigger(this.spec.width, "wake");
		triggers.add(wakeTrigger);
		this.ticker.setTriggers(triggers);
		updateLight();
	}

	@Override
	protected void doDetach() {
		this.ticker.onChange.remove(this.lightListener);
		this.ticker.stop();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		boolean update = false;
		if (delta.all ||  delta.light) {
			update = true;
		}
		if (delta.momentModelDelta != null) {
			if (delta.momentModelDelta.astro) update = true;
		}
		if (update) updateLight();
	}
	
	private void updateHouseLight() {
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		// A part without a light_mc child skips all light handling, including the tower day check.
		if (light == null) return;
		boolean dark = this.stageModel.light.isDarkForHuman();
		boolean isNight = CoreUtils.areEqual(this.ticker.getState(), "wake");
		boolean isLight = dark && isNight;
		boolean addLight = true;
		if ("tower".equals(this.spec.kind)) {
			// the tower is lit only on days 7 and 1 of the week
			int day = DateUtil.getDayOfWeek(this.stageModel.moment.getTime());
			addLight = (day == 7) || (day == 1);
		}
		if (addLight && isLight) {
			light.setVisible(true);
		} else {
			// Returning here skips the color transform, so a hidden light keeps its last tint
			// until it is shown again.
			light.setVisible(false);
			return;
		}
		setDistanceColorTransform(light, 200f, "light");
	}

    @Override
    protected void doPlay(boolean isPlay) {

    }
}
