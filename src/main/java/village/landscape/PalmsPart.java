/*
 * Animates and tints the seven containers palm1_mc to palm7_mc. On attach it wraps each in a
 * PalmPart, connects a DynamicWindModel to the stage model and runs leaf timers only while
 * playing; each wind model change sets a randomized target on every trunk stick and passes the
 * stage's 2D wind speed to every leaf animator. Full or light stage changes reapply one
 * distance-200 color transform to all seven palms.
 */
package village.landscape;

import rs.lib.gl.display.DisplayUtil;
import app.render.ThreadStage;

import rs.lib.gl.stick.VerticalStick;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;

public class PalmsPart extends LandscapePart {
	private PalmPart[] palms;
	private DynamicWindModel windModel;
	
	public PalmsPart() {
		this.windModel = new DynamicWindModel();
		// An empty array lets doPlay and updatePalms loop zero times before the first attach and
		// after detach.
		this.palms = new PalmPart[0];
	}
	
	private Listener<rs.lib.mp.event.Event> windListener = e -> {
		onWindChanged();
	};
	
	private void updatePalms() {
		int size = this.palms.length;
		for (int i = 0; i < size; i++) {
			PalmPart palm = this.palms[i];
			applyWind(palm.getSway());
			// Leaves use the stage model's 2D wind speed while trunks use the wind model's speed,
			// so the two can differ.
			double wind = this.stageModel.getWindSpeed2d();
			LeafSwayAnimator leaves = palm.getLeaves();
			leaves.setWind((float) wind);
		}
	}
	
	private void updateColors() {
		// One temporary array from the stage is filled once and applied to every palm, so all
		// seven get the same transform.
		float[] d = ThreadStage.Companion.getInstance().getTempColorTransform();
		float distance = 200f;
		this.stageModel.findColorTransform(d, distance);
		DisplayObjectContainer content = this.getContentContainer();
		for (int i = 0; i < 7; i++) {
			int num = i + 1;
			String name = "palm" + num + "_mc";
			DisplayObject palm = content.getChildByName(name);
			DisplayUtil.applyColorTransform(palm, d);
		}
	}

    @Override
    protected void doAttach() {
		this.windModel.setStageModel(this.stageModel);
		this.windModel.onChange.add(this.windListener);
		this.windModel.setPlay(this.isPlay());
		this.palms = new PalmPart[7];
		for (int i = 0; i < 7; i++) {
			int num = i + 1;
			String name = "palm" + num + "_mc";
			DisplayObject palmDob = this.getContentContainer().getChildByName(name);
			PalmPart palm = new PalmPart((DisplayObjectContainer)palmDob);
			LeafSwayAnimator leaves = palm.getLeaves();
			leaves.setRunning(this.isPlay());
			this.palms[i] = palm;
		}
		updateColors();
    }
	
	@Override
	protected void doDetach() {
		this.windModel.setStageModel(null);
		this.windModel.onChange.remove(this.windListener);
		int n = this.palms.length;
		for (int i = 0; i < n; i++) {
			this.palms[i].advance();
		}
		// Resetting to an empty array keeps later play changes from reaching the torn-down palms.
		this.palms = new PalmPart[0];
	}

	@Override
	protected void doDispose() {
		this.windModel.dispose();
		// After this windModel is null, so doPlay or doAttach would throw; dispose has to come
		// last.
		this.windModel = null;
	}

	@Override
	protected void doPlay(boolean isPlay) {
		int n = this.palms.length;
		for (int i = 0; i < n; i++) {
			PalmPart palm = this.palms[i];
			palm.getSway().setEnabled(isPlay);
			palm.getLeaves().setRunning(isPlay);
		}
		this.windModel.setPlay(isPlay);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!delta.all && !delta.light) return;
		updateColors();
	}
	
	private void onWindChanged() {
		updatePalms();
	}

	private void applyWind(VerticalStick stick) {
		float speed = (float) this.windModel.getSpeed();
		// A NaN speed leaves the stick's previous target unchanged.
		if (Float.isNaN(speed)) return;
		// The random factor runs from 1.5 to 1.7; with speed -2 and factor 1.6, 1.6 * 2^1.2 is
		// about 3.68, so the target is about -3.68.
		double wind = (float) (Math.random() * 0.2f + 1.5);
		wind *= Math.pow(Math.abs(speed), 1.2f);
		float y = speed < 0 ? (float) -wind : (float) wind;
		stick.setTarget(y);
	}

}
