/*
 * Shows a street scene with either a sweeper or, on a notable date, an angel, and hides the whole
 * part while the new-year monitor shows garlands. update recomputes visibility, creates or
 * disposes the AngelPart child when the notable-date key changes, and then retints. It runs on
 * attach, on the monitor's garland visibility event, and on day or full stage changes. Light-only
 * changes just retint.
 */
package app.landscape.newyear;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SweeperPart extends LandscapePart {
	private DisplayObject sweeper;
	private LandscapePart angelPart;
	/**
	 * Holds "angel" while the day reports notable date 2, and null otherwise. Comparing against it
	 * keeps the angel part from being rebuilt on every update.
	 */
	private String notableDateKey = null;

	public SweeperPart(String contentId) {
		super(contentId);
	}

	private void update() {
		dob.setVisible(!stageModel.newYearMonitor.toShowGarlands());
		String key = null;
		if (stageModel.getDay().isNotableDate(2)) {
			key = "angel";
		}
		
		if (!CoreUtils.areEqual(notableDateKey, key)) {
			notableDateKey = key;
			LandscapePart part = null;
			if (CoreUtils.areEqual(key, "angel")) {
				part = new AngelPart(key);
			}
			// part is either a new object or null here, so this check skips the swap only when
			// both values are null.
			if (angelPart != part) {
				if (angelPart != null) {
					angelPart.dispose();
				}
				angelPart = part;			
				if (part != null) {
					add(part);
				}
			}
		}
		
		DisplayObject sweeper = getContentContainer().getChildByName("sweeper");
		// The sweeper shows only when garlands are hidden and no angel part exists.
		sweeper.setVisible(!stageModel.newYearMonitor.toShowGarlands() && (angelPart == null));
		this.sweeper = sweeper;
		updateLight();
	}

	private void updateLight() {
		// A hidden sweeper is not retinted; update calls this method again after changing the
		// sweeper's visibility.
		if (sweeper.isVisible()) applyGroundTint(sweeper);
		applyGroundTint(getContentContainer().getChildByName("base"));
	}

	private Listener<Event> garlandListener = (e) -> update();

	@Override
	protected void doAttach() {
		update();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandListener);
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandListener);
	}

	@Override
	protected void doInit() {
		setDistance(270.0f);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			update();
			return;
		}

		if (delta.light) {
			updateLight();
		}
	}

	/**
	 * When body has a "snow" child, the snow gets the "snow" color and the "ground" tint moves to
	 * the inner "body" child. Otherwise body is tinted as a whole.
	 */
	private void applyGroundTint(DisplayObject body) {
		DisplayObject dob = (body instanceof DisplayObjectContainer) ? ((DisplayObjectContainer)body).getChildByName("snow") : null;
		if (dob != null) {
			float[] m = dob.requestColorTransform();
			stageModel.findColorTransform(m, 225.0f, "snow");
			dob.applyColorTransform();
			body = ((DisplayObjectContainer)body).getChildByName("body");
		}
		float[] m = body.requestColorTransform();
		stageModel.findColorTransform(m, 225.0f, "ground");
		body.applyColorTransform();
	}
}
