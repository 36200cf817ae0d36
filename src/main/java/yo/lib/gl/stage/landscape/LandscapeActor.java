package yo.lib.gl.stage.landscape;

import app.core.FlingPhysics;

import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ZOrderSorter;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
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

	/**
	 * The actor disposes itself once it is taken off its parent.
	 */
	public boolean autodispose = false;
	private boolean myIsZOrderUpdateEnabled = false;
	private int myMcDirection = 2;

	@Override
	protected void doRemoved() {
		super.doRemoved();
		if (autodispose && !isDisposed()) dispose();
	}

	/**
	 * When enabled, the actor keeps its place among its siblings by depth as it moves.
	 */
	public void setZOrderUpdateEnabled(boolean value) {
		myIsZOrderUpdateEnabled = value;
		if (value) updateZOrder();
	}

	public boolean isZOrderUpdateEnabled() {
		return myIsZOrderUpdateEnabled;
	}

	/**
	 * Puts the actor among its siblings by its depth, the farthest first.
	 */
	public void updateZOrder() {
		pseudoZ = getWorldZ();
		if (parent != null) ZOrderSorter.sortChildrenByZ(parent);
	}

	@Override
	protected void updateLocation() {
		super.updateLocation();
		if (myIsZOrderUpdateEnabled) updateZOrder();
	}

	/**
	 * Scales the content, keeping it turned the way it faces.
	 */
	public void setScale(float value) {
		content.setScaleX(isFlipX() ? -value : value);
		content.setScaleY(value);
	}

	/**
	 * The way the content art faces (1 left, 2 right), so that the actor turns it to face its
	 * direction.
	 */
	public void setMcDirection(int value) {
		myMcDirection = value;
		setDirection(getDirection());
	}

	@Override
	public void setDirection(int value) {
		super.setDirection(value);
		setFlipX(value != myMcDirection);
	}

	public void autoSizeAndHitArea() {
		autoSizeAndHitArea(0, 0);
	}

	/**
	 * Takes the size of the content, and a hit area centred on the actor of that size, but at
	 * least minWidth by minHeight, so that a small actor can still be hit.
	 */
	public void autoSizeAndHitArea(int minWidth, int minHeight) {
		Point2 size = new Point2();
		DisplayUtil.measureBounds(this, size);
		setWidth(size.getX());
		setHeight(size.getY());
		float w = Math.max(size.getX(), minWidth);
		float h = Math.max(size.getY(), minHeight);
		setHitRect(new Rectangle(-w / 2, -h / 2, w, h));
	}

	private Script myScript;

	public float getScale() {
		return Math.abs(content.getScaleY());
	}

	/**
	 * 1 moving right or away (directions 2 and 3), -1 moving left or towards the viewer (1 and 4).
	 */
	public int getDirectionSign() {
		int direction = getDirection();
		return direction == 1 || direction == 4 ? -1 : 1;
	}

	public Script getScript() {
		return myScript;
	}

	public void setScript(Script value) {
		myScript = value;
	}

	/**
	 * Cancels the running script and runs this one, ticked by the stage ticker while the actor
	 * plays.
	 */
	public void runScript(Script script) {
		Script old = myScript;
		myScript = script;
		if (old != null && old != script && old.isRunning()) old.cancel();
		script.setTicker(getStageModel().ticker);
		script.setPlay(isPlay());
		script.start();
	}

	@Override
	public void setPlay(boolean value) {
		super.setPlay(value);
		if (myScript != null) myScript.setPlay(value);
	}
}
