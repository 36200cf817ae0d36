package yo.lib.gl.stage.landscape;

import app.core.FlingPhysics;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Actor whose play state and ticker follow the stage model while it is on stage.
 */
public class LandscapeActor extends Actor {
	public LandscapeView landscapeView;
	private boolean myIsInsideStageAdded;

	private final Listener<Event> onStagePlayChange = new Listener<Event>() {
		public void onEvent(Event event) {
			// The signal may still fire after dispose, so a disposed actor ignores it.
			if (LandscapeActor.this.isDisposed()) {
				return;
			}
			LandscapeActor.this.handleStagePlayChange();
		}
	};

	public LandscapeActor(LandscapeView landscapeView, DisplayObject dob) {
		super(dob);
		this.landscapeView = landscapeView;
	}

	private final void handleStagePlayChange() {
		setPlay(landscapeView.getStageModel().isPlay());
	}

	/**
	 * Syncs play state at once, then tracks later changes; doStageRemoved undoes each step.
	 */
	protected void doStageAdded() {
		super.doStageAdded();
		this.setPlay(this.getStageModel().isPlay());
		YoStageModel stageModel = this.landscapeView.getStageModel();
		stageModel.onPlayChange.add(this.onStagePlayChange);
		this.setTicker(stageModel.ticker);
	}

	protected void doStageRemoved() {
		LandscapeView landscapeView = this.landscapeView;
		// Stopped before unsubscribing so the actor does not keep playing off stage.
		this.setPlay(false);
		landscapeView.getStageModel().onPlayChange.remove(this.onStagePlayChange);
		this.setTicker(null);
		super.doStageRemoved();
	}

	public final float getLandscapeVectorScale() {
		return this.landscapeView.getVectorScale();
	}

	public final YoStageModel getStageModel() {
		return this.landscapeView.getStageModel();
	}
	
	public MomentWeather getWeather() {
		return this.landscapeView.getStageModel().getWeather();
	}

	/**
	 * The perspective scale at the actor's depth, 1 without a projector.
	 */
	public float getZScale() {
		FlingPhysics projector = getProjector();
		if (projector == null) return 1;
		return projector.scalePosition(1, getWorldZ());
	}
}
