/*
 * Tracks particle display objects in the landscape, limits how many stay visible and fades out the
 * oldest. add records a particle and its parent container; once the count exceeds
 * maxParticleCount, the oldest particle moves to a dissolving list and a tick listener lowers its
 * alpha until it reaches 0 and is detached. Each container gets a color transform from its depth,
 * refreshed whenever the stage model reports a light or full change. dispose unregisters both
 * listeners.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import app.core.DebugLog;
import app.events.ValueEvent;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModelDelta;

public class ParticleManager {
	
	/**
	 * Stage changes that touch neither light nor everything are ignored.
	 */
	private final Listener onStageModelChange = (Listener<Event>)event -> {
		YoStageModelDelta d = (YoStageModelDelta)((ValueEvent)event).value;
		if(!d.all && !d.light) return;
		updateLight();
	};

	/**
	 * Alpha drops by alphaSpeed times the tick's milliseconds: with 0.001 and 16 ms, each tick
	 * removes 0.016, so a particle at alpha 1 fades out in about a second.
	 */
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			float dt = myLandscapeView.getStageModel().ticker.deltaMs;
			int n = myDissolvingParticles.size();
			for(int i = 0; i < n; i++) {
				DisplayObject child = myDissolvingParticles.get(i);
				float a = child.getAlpha();
				a -= alphaSpeed * dt;
				// A fully faded particle leaves the list and its parent; i and n step back so the
				// element that shifted into slot i is not skipped.
				if (a <= 0) {
					myDissolvingParticles.remove(i);
					DisplayObjectContainer p = child.parent;
					if (p != null) {
						p.removeChild(child);
						// A particle container left empty is detached and dropped from
						// myContainers, so it stops receiving light updates.
						if(p.getChildren().size() == 0 && p.name == PARTICLE_CONTAINER_NAME) {
							int index = myContainers.indexOf(p);
							if(index == -1) {
								DebugLog.logSevere("container not found");
							}
							p.parent.removeChild(p);
							myContainers.remove(index);
						}
					}
					i--;
					n--;
					a = 0;
				}
				child.setAlpha(a);
			}
			// Unsubscribes once nothing is fading, so idle ticks do no work; add subscribes again
			// when needed.
			if(myDissolvingParticles.size() == 0) {
				myLandscapeView.getStageModel().ticker.onTick.remove(tick);
				myTicking = false;
			}
		}
	};
	public float alphaSpeed = .001f;
	public int maxParticleCount = 50;
	private float[] colorTransform = ColorMath.instance.createIdentity();
	private LandscapeView myLandscapeView;
	private boolean myTicking = false;

	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";

	private ArrayList<DisplayObjectContainer> myContainers = new ArrayList<>();
	private ArrayList<DisplayObject> myParticles = new ArrayList<>();
	private ArrayList<DisplayObject> myDissolvingParticles = new ArrayList<>();
	/**
	 * Divides the container's pseudoZ by the view's pixels-per-meter value and asks the stage
	 * model for the color transform at that depth. The shared colorTransform array is refilled on
	 * each call.
	 */
	private void updateContainerLight(DisplayObject v) {
		float mpp = myLandscapeView.getPixelsPerMeter();
		float z = v.pseudoZ / mpp;
		myLandscapeView.getStageModel().findColorTransform(colorTransform, z);
		v.setColorTransform(colorTransform);
	}

	private void updateLight() {
		int n = myContainers.size();
		for(int i = 0; i < n; i++) {
			DisplayObjectContainer c = myContainers.get(i);
			updateContainerLight(c);
		}
	}

	public ParticleManager(LandscapeView landscapeView) {
		myLandscapeView = landscapeView;
		landscapeView.getStageModel().onChange.add(onStageModelChange);
	}
	
	/**
	 * The particle must already have a parent, because its container is registered and lit here.
	 * At most one particle starts dissolving per call: with a limit of 50, the 51st add moves the
	 * first particle to the dissolving list.
	 */
	public void add(DisplayObject p) {
		myParticles.add(p);
		DisplayObjectContainer pc = p.parent;
		int i = myContainers.indexOf(pc);
		if(i == -1) {
			myContainers.add(pc);
			updateContainerLight(pc);
		}
		if (myParticles.size() > maxParticleCount) {
			p = myParticles.remove(0);
			myDissolvingParticles.add(p);
			if (!myTicking) {
				myLandscapeView.getStageModel().ticker.onTick.add(tick);
				myTicking = true;
			}
		}
	}

	/**
	 * Detaches every tracked and fading particle and empties both lists; the container list is
	 * kept.
	 */
	public void clean() {
		int n = myParticles.size();
		for(int i = 0; i < n; i++) {
			DisplayObject p = myParticles.get(i);
			DisplayObjectContainer dp = p.parent;
			if(dp != null) {
				dp.removeChild(p);
				DebugLog.logSevere("particle, removed, p=" + p.name);
			}
			else {
				DebugLog.logSevere("particle, no parent, p=" + p.name);
			}
		}
		myParticles.clear();
		n = myDissolvingParticles.size();
		for(int i = 0; i < n; i++) {
			DisplayObject p = myDissolvingParticles.get(i);
			DisplayObjectContainer dp = p.parent;
			if (dp != null) {
				dp.removeChild(p);
			}
		}
		myDissolvingParticles.clear();
	}

	/**
	 * Both listeners are removed before the view reference is cleared, because both removals go
	 * through the view. The lists are nulled afterwards, so the manager cannot be used again.
	 */
	public void dispose() {
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		if(myTicking) {
			myLandscapeView.getStageModel().ticker.onTick.remove(tick);
			myTicking = false;
		}
		myLandscapeView = null;
		clean();
		myParticles = null;
		myDissolvingParticles = null;
		myContainers = null;
	}
	
}
