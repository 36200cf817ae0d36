/*
 * Drives one motor vessel across a sea channel and sounds its horn. On attach, the vessel's dob is
 * built into the channel chosen by index and bound to the shared sea model. The spawner then calls
 * resetPosition, which picks a depth, speed and start x and starts an ActorSlideTask that the
 * stage ticker advances every frame. When the slide finishes without being cancelled, the spawner
 * disposes the vessel. A separate timer is re-armed after every horn and on every play change, and
 * each time it fires it plays the horn, panned by the vessel's screen position.
 */
package app.landscape.mediterranean.sea;

import app.core.FlingPhysics;
import app.audio.SoundManager;
import app.core.script.Script;

import rs.lib.gl.actor.ActorSlideTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class MotorVesselPart extends LandscapePart {
    private VesselSprite sprite;
    private int index;
    /**
     * Slide created by setPosition. Both tickListener and finishListener dereference it, so
     * setPosition must run before ticks reach this part.
     */
    private ActorSlideTask tween;
    /**
     * Each tick sounds the horn and then re-arms the timer with a fresh delay, so the schedule
     * continues one horn at a time.
     */
    private Listener<Event> spawnListener = (Listener<Event>)event -> {
        playHorn();
        updateNextSpawn();
    };
    private Script.Callback finishListener = new Script.Callback() {

        @Override
        public void onEvent(Script script) {
            // A cancelled slide comes from doDetach. Only a slide that ran its full course removes
            // the vessel through the spawner.
            if (tween.isCancelled()) return;

            MotorVesselSpawner spawner = (MotorVesselSpawner)MotorVesselPart.this.parent;
            spawner.disposeVessel(MotorVesselPart.this);
        }
    };
    private Listener<Event> tickListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            long t = stageModel.ticker.time;
            tween.tick(t);
        }
    };
    private Timer spawnTimer;
    private boolean hornPlayed = false;

    public MotorVesselPart(int index) {
        this.index = index;
        this.spawnTimer = new rs.lib.mp.time.Timer(1000, 1);
    }

    /**
     * Returns a speed between 2 and 4 with a random sign, so vessels cross in either direction.
     * For example, 3 becomes -3 about half the time.
     */
    private float randomOffset() {
        float base = RandomUtils.randomLerp(2,4);
        if (Math.random() < 0.5) {
            base = -base;
        }

        return base;
    }

    /**
     * The horn is marked as played before the sound check, so later waits move into the longer
     * range even when no sound exists. Pan example: a screen x of 250 on a land width of 1000
     * gives 0.25*2-1 = -0.5.
     */
    private void playHorn() {
        hornPlayed = true;

        float w = getView().land.getWidth();
        MotorVesselSpawner spawner = (MotorVesselSpawner)parent;
        if (spawner.getSound() == null) return;
        SoundManager.SoundEntry entry = spawner.getSound().load("yolib/motor_vessel_horn_1");
        entry.volume = 0.8f;
        // pan from -1 (left edge) to 1 (right edge)
        entry.pan = (sprite.getScreenX()/w)*2 - 1;
        entry.play();
    }

    /**
     * Stopping first means repeated calls never leave two schedules running. Waits are drawn in
     * seconds and turned into ms: 0–120 s before the first horn, 120–300 s after it, so 200 s
     * becomes 200000 ms. Nothing is scheduled while paused or when the spawner has no sound.
     */
    private void updateNextSpawn() {
        MotorVesselSpawner spawner = (MotorVesselSpawner)this.parent;
        boolean isWorking = isPlay() && spawner.getSound() != null;
        spawnTimer.stop();

        if (!isWorking) return;

        long nextSpawn = (long)((hornPlayed ? RandomUtils.randomLerp(120,300) : RandomUtils.randomLerp(0, 120)) * 1000);
        // rarely the horn sounds again almost at once
        if (Math.random() < 0.02f) nextSpawn = 1000;

        spawnTimer.setDelay(nextSpawn);
        spawnTimer.reset();
        spawnTimer.start();
    }

    /**
     * Tints the hull by its depth using the snow transform. The optional light_mc child is shown
     * and tinted only while it is dark for humans.
     */
    private void updateLight() {
        DisplayObjectContainer mc = getContentContainer();
        DisplayObjectContainer dob = (DisplayObjectContainer)mc.getChildByName("dob");
        DisplayObject bodyMc = dob.getChildByName("body_mc");
        setDistanceColorTransform(bodyMc, sprite.getWorldZ(), "snow");

        DisplayObject lightMc = mc.getChildByName("light_mc");
        if (lightMc == null) return;

        boolean value = stageModel.light.isDarkForHuman();
        lightMc.setVisible(value);
        if (!value) return;

        setDistanceColorTransform(lightMc, sprite.getWorldZ(), "light");
    }

    @Override
    protected void doAttach() {
        spawnTimer.getTickEvent().add(spawnListener);
        updateNextSpawn();

        stageModel.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doAttachDob() {
        // The vessel goes into the channel container at its index, so the sea landscape must
        // already have built its channels.
        MotorVesselSpawner spawner = (MotorVesselSpawner)parent;
        DisplayObjectContainer[] channels = spawner.getSeaLandscape().getChannels();
        DisplayObjectContainer channel = channels[index];
        DisplayObject mc = buildDobForKey("MotorVessel");
        mc.name = "dob";
        sprite = new VesselSprite(mc);
        channel.addChild(sprite);

        sprite.setScale(10.5f);
        SeaLandscapePart landscape = spawner.getSeaLandscape();
        FlingPhysics seaModel = landscape.getSeaModel();
        // All vessels share the landscape's single FlingPhysics instance as their projector.
        sprite.setProjector(seaModel);

        // Setting dob marks a successful build. The spawner removes the part when dob stays null.
        dob = sprite;
        myCreatedDob = sprite;
    }

    @Override
    protected void doDetach() {
        // The tick listener is removed before the slide is nulled, so no tick reaches a null
        // tween.
        stageModel.ticker.onTick.remove(tickListener);

        if (tween != null) {
            tween.cancel();
            tween = null;
        }

        spawnTimer.getTickEvent().remove(spawnListener);
        spawnTimer.stop();
    }

    @Override
    protected void doPlay(boolean play) {
        // Pausing pauses the slide and, through updateNextSpawn, the horn timer too.
        if (tween != null)
            tween.setPlay(play);
        updateNextSpawn();
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // This event sounds the horn at once and leaves the timer schedule unchanged.
        if (CoreUtils.areEqual(name, "seasideMotorVesselHorn")) {
            playHorn();
            return true;
        }
        return false;
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (!delta.all && !delta.light) return;

        updateLight();
    }

    public void resetPosition() {
        setPosition(false);
    }

    public void setPosition(boolean reposition) {
        float vectorScale = getVectorScale();
        // Depth, x range and slide ends all come from the steep config for this channel.
        SteepConfig steep = SeaLandscapePart.steepConfigs[index];

        float z = RandomUtils.randomLerp(steep.zMin, steep.zMax);
        sprite.setWorldZ(z);
        sprite.reflectZ();
        sprite.setVelocityX(randomOffset()*vectorScale);
        updateLight();

        float x;
        if (reposition) {
            // With reposition, the vessel may start anywhere along the channel. Otherwise it
            // starts half its width beyond the edge it moves from. For example, moving right with
            // xMin 100, scale 1 and width 40, it starts at 80.
            x = RandomUtils.randomLerp(steep.xMin, steep.xMax)*vectorScale;
        }
        else {
            // start just outside the channel on the side it moves from
            if (sprite.vx > 0) {
                x = (steep.xMin*vectorScale) - sprite.getWidth()/2;
            } else {
                x = (steep.xMax*vectorScale) + sprite.getWidth()/2;
            }
        }
        sprite.setScreenX(x);
        sprite.setWorldY(SeaLandscapePart.seaLevelY*vectorScale);

        // Each placement gets a fresh slide, and the end of that slide fires finishListener.
        tween = new ActorSlideTask(sprite);

        float startX = steep.xMin*vectorScale;
        float endX = steep.xMax*vectorScale;
        tween.startX = startX;
        tween.endX = endX;
        tween.onFinishCallback = finishListener;
        tween.setPlay(isPlay());
        tween.start();

        sprite.setVisible(true);
    }
}
