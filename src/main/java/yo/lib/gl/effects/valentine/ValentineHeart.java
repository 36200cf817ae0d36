/*
 * Animates a heart symbol between attach() and detach(). Ticks from the stage ticker advance a
 * clock that rescales every child of the symbol. Stage-model changes that touch the light recolour
 * the symbol with the stage colour transform at the heart's distance. attach() resets the clock
 * and applies the light and beat at once before subscribing. detach() unsubscribes and disposes
 * the symbol, so the heart can later be attached to a new one.
 */
package yo.lib.gl.effects.valentine;

import app.events.ValueEvent;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A Valentine's heart that beats: while attached to its symbol it swells and shrinks twice a
 * second, quicker at the beat, and takes the stage light at its distance.
 */
public class ValentineHeart {
	private static final long BEAT_MS = 500;

	public DisplayObjectContainer container;

	private final YoStageModel myStageModel;
	private final float myDistance;
	private final float[] myCt = ColorMath.createIdentity();
	private DisplayObjectContainer myHeart;
	private long myTime = 0;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			myTime += myStageModel.ticker.frameDelta;
			updateBeat();
		}
	};

	private final Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent) e).value;
			if (delta.all || delta.light) updateLight();
		}
	};

	public ValentineHeart(YoStageModel stageModel, float distance) {
		myStageModel = stageModel;
		myDistance = distance;
	}

	/**
	 * symbolHolder: the heart symbol; the heart beats inside it, so the holder can be placed and
	 * scaled freely.
	 */
	public void attach(DisplayObjectContainer symbolHolder) {
		container = symbolHolder;
		myHeart = symbolHolder;
		myTime = 0;
		updateLight();
		updateBeat();
		myStageModel.onChange.add(onStageModelChange);
		myStageModel.ticker.onTick.add(onTick);
	}

	public void detach() {
		myStageModel.ticker.onTick.remove(onTick);
		myStageModel.onChange.remove(onStageModelChange);
		// detach() disposes the symbol here rather than merely letting it go.
		if (container != null && !container.isDisposed()) container.dispose();
		container = null;
		myHeart = null;
	}

	private void updateLight() {
		if (myHeart == null) return;
		myStageModel.findColorTransform(myCt, myDistance);
		myHeart.setColorTransform(myCt);
	}

	private void updateBeat() {
		if (myHeart == null) return;
		// For example, a time of 600 ms is 100 ms into the second beat, giving phase 0.2: the
		// swell is at its peak of 1 and the scale is 1.12.
		float phase = (myTime % BEAT_MS) / (float) BEAT_MS;
		// a quick swell at the beat, then a slow ease back
		float swell = phase < 0.2f ? phase / 0.2f : (1 - phase) / 0.8f;
		float s = 1 + 0.12f * swell;
		// The children are scaled rather than the holder, so the holder's own placement and scale
		// stay under the caller's control.
		for (int i = 0; i < myHeart.getChildren().size(); i++) {
			myHeart.getChildren().get(i).setScaleX(s);
			myHeart.getChildren().get(i).setScaleY(s);
		}
	}
}
