/*
 * Drives the scene's ambient audio from the stage model. The constructor builds one
 * UniversalSoundContext with its own TimerQueue, hands it to the wind, bird, dog, misc and cricket
 * controllers, and registers a looping pooled sound on it. start() subscribes to stage changes and
 * runs updateSounds() once. Each relevant change then re-runs updateSounds(). dispose()
 * unsubscribes first and then nulls the wind controller and context, so neither setPlay() nor an
 * update may run after it.
 */
package app.stage.scene;

import app.audio.AudioSession;
import app.audio.PooledSound;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.DogMultiSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class AmbientSoundController {
	private WindSoundController windSound;
	private BirdMultiSoundController1 birdSound;
	private DogMultiSoundController dogSound;
	private AmbientSoundUpdater miscSound;
	private CricketSoundController cricketSound;
	private UniversalSoundContext soundContext;
	private YoStageModel stageModel;
	private PooledSound loopSound;
	// Refreshes the sounds on a full or weather change, or when the astronomical moment changes.
	private Listener<Event> stageChangeListener = e -> {
        // The event value is cast to YoStageModelDelta, so any event on onChange must carry that
        // type.
        YoStageModelDelta yoStageModelDelta = (YoStageModelDelta)((ValueEvent)e).value;
        // Trace: all=false, weather=false, momentModelDelta.astro=true updates. The same delta
        // with a null moment delta, or astro=false, returns without touching the sounds.
        if (!yoStageModelDelta.all && !yoStageModelDelta.weather) {
            MomentModelDelta deltaMoment = yoStageModelDelta.momentModelDelta;
            if (deltaMoment == null) return;
            if (!deltaMoment.astro) return;
            updateSounds();
            return;
        }
        updateSounds();
    };

    public AmbientSoundController(YoStageModel stageModel, DynamicWindModel windModel) {
        this.stageModel = stageModel;
        // Every controller and the loop sound share this audio session through the one context.
        AudioSession soundManager = stageModel.soundManager;
        UniversalSoundContext universalSoundContext = new UniversalSoundContext(soundManager, stageModel);
        this.soundContext = universalSoundContext;
        this.soundContext.timerQueue = new TimerQueue();
        this.windSound = new WindSoundController(this.soundContext, windModel);
        this.birdSound = new BirdMultiSoundController1(this.soundContext);
        this.dogSound = new DogMultiSoundController(this.soundContext);
        this.miscSound = new AmbientSoundUpdater(this.soundContext);
        this.cricketSound = new CricketSoundController(this.soundContext);
        PooledSound loopSound = new PooledSound(soundManager, "yolib/naked_loop_2.ogg");
        // The loop sound is registered with the same context the controllers share.
        loopSound.loop = 5;
        this.loopSound = loopSound;
        this.soundContext.add(this.loopSound);
    }

    public void dispose() {
        // The listener is removed before the fields are nulled, so a late change event cannot call
        // updateSounds() on a null context.
        stageModel.onChange.remove( stageChangeListener);
        this.windSound.dispose();
        this.windSound = null;
        this.soundContext.dispose();
        this.soundContext = null;
    }

    public void setPlay(boolean play) {
        this.soundContext.setPlay(play);
    }

    public void start() {
        stageModel.onChange.add(stageChangeListener);
        updateSounds();
    }

    /**
     * Reads the stage model into the shared context before any controller updates, so each one
     * works from the same state. The loop sound is re-requested on every call, centred with pan 0
     * at volume 0.04.
     */
    private void updateSounds() {
		soundContext.readStageModel();
		windSound.update();
		PooledSound p = loopSound;
		p.setPlayRequested(true);
		p.setPan(0);
		p.setVolume(0.04f);
		birdSound.update();
		dogSound.update();
		miscSound.update();
		cricketSound.update();
	}
}
