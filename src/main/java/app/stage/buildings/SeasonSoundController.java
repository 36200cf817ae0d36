/*
 * Plays seasonal sounds as a landscape part by wrapping the Mediterranean landscape's
 * SeasonSoundController: attaching creates and starts it, detaching disposes of it, and play
 * changes pass through while it exists.
 */
package app.stage.buildings;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The sounds of the seasons around the city (crickets on warm nights), playing while the part is
 * on stage and the landscape plays.
 */
public class SeasonSoundController extends LandscapePart {
	private app.landscape.mediterranean.SeasonSoundController myController;

	public SeasonSoundController() {
		super((String) null);
	}

	@Override
	protected void doAttach() {
		if (getStageModel().soundManager == null) return;
		myController = new app.landscape.mediterranean.SeasonSoundController(getStageModel());
		// The play state is set before start so the controller begins in the part's current state.
		myController.setPlay(isPlay());
		myController.start();
	}

	@Override
	protected void doDetach() {
		if (myController == null) return;
		myController.dispose();
		myController = null;
	}

	@Override
	protected void doPlay(boolean play) {
		if (myController != null) myController.setPlay(play);
	}
}
