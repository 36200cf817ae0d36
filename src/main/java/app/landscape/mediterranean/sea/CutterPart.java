/*
 * Drives one cutter boat along one of the sea's steep routes. When attached, it builds a vessel
 * sprite in the route's channel and ticks its slide task from the stage ticker. launch then picks
 * a depth, speed and start point and slides the boat across, with a looping sound whose volume
 * falls with distance. When a slide ends uncancelled, the parent CutterSpawner disposes the
 * cutter, so the parent must be a CutterSpawner.
 */
package app.landscape.mediterranean.sea;

import app.audio.PooledSound;
import app.render.TextureSprite;
import app.core.script.Script;
import rs.lib.gl.actor.ActorSlideTask;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.RandomUtils;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class CutterPart extends LandscapePart {
    /**
     * Route index into SeaLandscapePart.steepConfigs and into the sea's channels; it is fixed for
     * the cutter's life.
     */
    private int index;
    private VesselSprite boat;
    private Script slideTask;
    private Script.Callback finishListener = new Script.Callback() {
        public void onEvent(Script task) {
            // Detaching cancels the slide, so a cancelled slide finishes without disposing the
            // cutter a second time.
            if (slideTask.isCancelled()) return;
            ((CutterSpawner) parent).disposeCutter(CutterPart.this);
        }
    };

    private Listener<Event> tickListener = new Listener<Event>() {
        public void onEvent(Event e) {
            long time = stageModel.ticker.time;
            // The tick listener is registered on attach, but slideTask only exists once launch
            // runs; CutterSpawner calls launch right after adding the cutter.
            slideTask.tick(time);
        }
    };

    private PooledSound cutterSound;

    public CutterPart(int index) {
        this.index = index;
    }

    private float randomSignedOffset () {
        // A magnitude from 5 to 10 with a random sign; the sign sets the travel direction and
        // flips the sprite.
        float v = RandomUtils.randomLerp(5, 10);

        if (Math.random() < 0.5) {
            v *= -1;
        }

        return v;
    }

    private void updateLight () {
        // The tint follows the boat's current depth, so it is refreshed on each launch and on
        // light changes.
        setDistanceColorTransform(this.dob, boat.getWorldZ(), "snow");
    }

    protected void doAttachDob () {
        CutterSpawner spawner = (CutterSpawner) parent;
        DisplayObjectContainer channel = spawner.getSeaLandscape().getChannels()[index];
        TextureSprite atlas = (TextureSprite)buildDobForKey("Cutter");
        // With no texture, dob stays null; CutterSpawner checks for this and removes the part.
        if (atlas == null) return;
        boat = new VesselSprite(atlas);
        boat.setScale(3.5f);
        // The sea model projects world depth to screen scale, so farther boats draw smaller.
        boat.setProjector(spawner.getSeaLandscape().getSeaModel());
        channel.addChild(boat);

        // Making the boat both dob and the created dob lets the base part treat it as the content
        // it built.
        dob = myCreatedDob = boat;

        stageModel.ticker.onTick.add(tickListener);
    }

    protected void doDetach() {
        stageModel.ticker.onTick.remove(tickListener);

        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
    }

    protected void doDispose() {
        if (cutterSound != null) {
            cutterSound.release();
            cutterSound = null;
        }
    }

    protected void doInit() {
        if (getSoundManager() != null) {
            // The sound is made only when a sound manager exists; otherwise slides run silently.
            cutterSound = new PooledSound(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
            cutterSound.loop = 1;
        }
    }

    protected void doPlay(boolean isPlay) {
        if (slideTask != null) {
            // Pauses or resumes the running slide together with its sound.
            slideTask.setPlay(isPlay);
        }
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
        // Any full or light change re-tints the boat for its depth.
        if (delta.all) updateLight();
        else if (delta.light) updateLight();
    }

    public void launch () {
        launch(false);
    }

    public void launch (boolean randomX) {
        float vectorScale = this.getVectorScale();

        SteepConfig config = SeaLandscapePart.steepConfigs[index];

        // Depth is drawn between the route's zMin and zMax, then reflectZ resizes and reorders the
        // boat for it.
        float z = RandomUtils.randomLerp(config.zMin, config.zMax);
        boat.setWorldZ(z);
        boat.reflectZ();
        // The boat gets vx = speed * 20, so with vector scale 1 a speed of -7 gives vx -140 and a
        // left-facing boat.
        boat.setSpeed(randomSignedOffset() * vectorScale);
        updateLight();
        boat.setWorldY(SeaLandscapePart.seaLevelY * vectorScale);
        ActorSlideTask task = new ActorSlideTask(boat);
        slideTask = task;

        // E is 100 vector units: the slide starts and ends that far beyond the route ends and
        // fades over that span.
        float E = vectorScale * 100;
        task.setPlay(isPlay());
        task.startX = config.xStart * vectorScale - E;
        task.endX = config.xEnd * vectorScale + E;
        task.panWidth = this.getView().land.getWidth();
        task.fadeRange = E;
        float v = SeaLandscapePart.steepConfigs[0].zMin;
        // The volume is (zMin of route 0 / z)^2, since 0.25 * 4 is 1; a boat at twice that zMin
        // plays at 0.25.
        task.maxVolume = (v * v)/(z * z) * 0.25f * 4;

        if (cutterSound != null) task.sound = cutterSound;

        float x;
        if (randomX) {
            x = RandomUtils.randomLerp(task.startX, task.endX);
        }
        else {
            // Without randomX, the boat enters from the side it is heading away from: startX when
            // moving right, endX when moving left.
            x = boat.vx > 0 ? task.startX : task.endX;
        }
        boat.setScreenX(x);
        task.onFinishCallback = finishListener;
        task.start();
    }
}
