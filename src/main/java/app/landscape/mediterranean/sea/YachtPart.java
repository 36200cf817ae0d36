/*
 * Moves one yacht across a sea channel, pushed by the spawner's wind force. doAttachDob builds the
 * yacht sprite into its channel, binds it to the shared sea model and starts listening to the
 * stage ticker. The spawner then calls resetPosition or setPosition, which sets depth, speed and
 * start x and creates the ActorSlideTask that the ticker advances. When an uncancelled slide ends,
 * the spawner removes the yacht and may replace it.
 */
package app.landscape.mediterranean.sea;

import app.core.FlingPhysics;
import app.render.TextureSprite;
import app.core.script.Script;

import rs.lib.gl.actor.ActorSlideTask;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class YachtPart extends LandscapePart {
    private VesselSprite sprite;
    private int index;
    private ActorSlideTask tween;
    /**
     * Advances the slide to the stage time on every tick. It is registered in doAttachDob, so a
     * slide must exist before the first tick.
     */
    private Listener<Event> tickListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            long t = stageModel.ticker.time;
            tween.tick(t);
        }
    };
    private Script.Callback finishListener = new Script.Callback() {

        @Override
        public void onEvent(Script script) {
            // Cancelled slides come from doDetach and must not trigger a replacement yacht.
            if (tween.isCancelled()) return;
            YachtSpawner spawner = (YachtSpawner)YachtPart.this.parent;
            spawner.removeYacht(YachtPart.this);
        }
    };

    public YachtPart(int index) {
        this.index = index;
    }

    /**
     * Speed is the wind force times vectorScale, so its sign, and with it the travel direction,
     * follows the wind.
     */
    private void updateSpeed() {
        float vectorScale = getVectorScale();

        YachtSpawner spawner = (YachtSpawner)parent;
        float wind = spawner.getWindForce()*vectorScale;
        sprite.setVelocityX(wind);
    }

    private void update() {
        updateSpeed();
        updateLight();
    }

    private void updateLight() {
        setDistanceColorTransform(dob, sprite.getWorldZ(), "snow");
    }

    @Override
    protected void doAttachDob() {
        YachtSpawner spawner = (YachtSpawner)parent;
        DisplayObjectContainer[] channels = spawner.getSeaLandscape().getChannels();
        DisplayObjectContainer channel = channels[index];
        TextureSprite mc = (TextureSprite)buildDobForKey("Yaht");
        // Without a texture no dob is set, and the spawner discards the part.
        if (mc == null) return;
        sprite = new VesselSprite(mc);
        channel.addChild(sprite);

        float vectorScale = getVectorScale();
        // Scale works out to 2*vectorScale, for example 4 at vectorScale 2.
        sprite.setScale((4*vectorScale)/2);

        SeaLandscapePart landscape = spawner.getSeaLandscape();
        FlingPhysics seaModel = landscape.getSeaModel();
        sprite.setProjector(seaModel);

        dob = sprite;
        myCreatedDob = sprite;

        // The listener is removed again in doDetach.
        stageModel.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.onTick.remove(tickListener);

        if (tween != null) {
            tween.cancel();
            tween = null;
        }
    }

    @Override
    protected void doPlay(boolean play) {
        if (tween != null) {
            tween.setPlay(play);
        }
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Weather changes the wind and therefore the speed, so it needs a full update; a
        // light-only change needs just the tint.
        if (delta.all || delta.weather) {
            update();
        }
        else if (delta.light) {
            updateLight();
        }
    }

    public void resetPosition() {
        setPosition(false);
    }

    public void setPosition(boolean reposition) {
        float vectorScale = getVectorScale();
        SteepConfig steep = SeaLandscapePart.steepConfigs[index];

        float z = RandomUtils.randomLerp(steep.zMin, steep.zMax);
        sprite.setWorldZ(z);
        sprite.reflectZ();
        // Speed is set before x because the start edge depends on the sign of vx.
        updateSpeed();
        updateLight();

        float x;
        if (reposition) {
            x = RandomUtils.randomLerp(steep.xMin, steep.xMax);
        }
        else {
            // Unlike a motor vessel, the yacht starts exactly on the edge it moves from, for
            // example xMin*vectorScale when moving right.
            if (sprite.vx > 0) {
                x = steep.xMin;
            } else {
                x = steep.xMax;
            }
        }
        sprite.setScreenX(x*vectorScale);
        sprite.setWorldY(SeaLandscapePart.seaLevelY*vectorScale);

        tween = new ActorSlideTask(sprite);
        float startX = steep.xMin*vectorScale;
        float endX = steep.xMax*vectorScale;
        tween.startX = startX;
        tween.endX = endX;
        tween.onFinishCallback = finishListener;
        tween.setPlay(isPlay());
        tween.start();
    }
}
