/*
 * Keeps the cricket sounds in step with the stage model. Construct it, call start to register for
 * model changes and refresh once, then call dispose to unregister and free the sound context.
 * Between those calls, setPlay forwards the play state to the context.
 */
package app.landscape.mediterranean;

import app.events.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

public class SeasonSoundController {
    private YoStageModel stageModel;
    private UniversalSoundContext soundContext;
    private CricketSoundController cricketSound;
    private Listener<Event> listener = new Listener<Event>() {
        public void onEvent(Event event) {
            // After dispose the context is null, so any late events are ignored.
            if (soundContext == null) return;

            YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
            // A full change, a weather change or an astro change in the moment model re-reads the
            // model into the context and updates the crickets; other changes are ignored.
            if (delta.all || delta.weather) {
                refresh();
            }
            else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
                refresh();
            }
        }
    };

    public SeasonSoundController(YoStageModel stageModel) {
        this.stageModel = stageModel;
        this.soundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
        this.cricketSound = new CricketSoundController(soundContext);
    }

    private void refresh() {
        this.soundContext.readStageModel();
        this.cricketSound.update();
    }

    public void dispose() {
        this.stageModel.onChange.remove(this.listener);
        this.soundContext.dispose();
        this.soundContext = null;
    }

    /**
     * The listener is added before the first refresh, so any change after it triggers another
     * refresh.
     */
    public void start() {
        this.stageModel.onChange.add(this.listener);
        this.refresh();
    }

    public void setPlay (boolean v) {
        soundContext.setPlay(v);
    }
}
