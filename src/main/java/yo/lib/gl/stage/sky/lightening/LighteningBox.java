/*
 * Draws lightning flashes in the sky by reacting to the thunder model's bolt events. The first
 * bolt start begins a one-time asynchronous texture atlas load. After the load has succeeded, each
 * flash start builds a sprite from the next atlas frame, places it horizontally by the bolt's pan
 * and stores it under the bolt's uin. Each flash end removes that sprite again. The listeners are
 * attached only while the content is visible, and doLayout scales every stored flash to about the
 * box height.
 */
package yo.lib.gl.stage.sky.lightening;

import java.util.HashMap;

import app.core.DebugLog;
import app.render.FrameRenderer;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.StringUtils;

import yo.lib.gl.stage.model.ThunderModel;
import yo.lib.gl.stage.model.thunder.Thunderbolt;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {
    /**
     * Starts the atlas load on the first bolt only, because myPreloadTask stays set once preload
     * has run.
     */
    private Listener<Event> onBoltStart = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (myPreloadTask == null) {
                preload();
            }
        }
    };

    private Listener<Event> onBoltFlashStart = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // No flash is shown if the atlas load never started, is still running or has failed,
            // so bolts that arrive before the textures are ready are skipped.
            if (myPreloadTask == null) return;

            Thunderbolt bolt = ((ThunderboltEvent)event).getBolt();
            if (myPreloadTask.isRunning()) return;

            if (myPreloadTask.getError() != null) {
                return;
            }
            if (myAtlas == null) {
                DebugLog.logSevere("LighteningBox, myAtlas is null");
            }
            // The frame requested is the index plus one. Starting from index 1 it uses frame 2 and
            // then advances the index; when the index reaches N_SAMPLES it is reset to 1. As a
            // result frames 2 through 7 repeat in turn.
            TextureRegion region = myAtlas.getRegion("lightening_" + StringUtils.instance.twoDigits(myLightningFrameIndex + 1));
            TextureSprite lightening = new TextureSprite(region);
            myLightningFrameIndex = myLightningFrameIndex + 1;

            if (myLightningFrameIndex == N_SAMPLES) {
                myLightningFrameIndex = 1;
            }
            DisplayObject mc = new Lightening(lightening);
            // Keyed by bolt uin, so a second flash for the same bolt replaces the stored entry
            // after it is logged.
            if (myBoltToLightening.get(bolt.getUin()) != null) {
                DebugLog.logSevere("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");
            }
            myBoltToLightening.put(bolt.getUin(), (Lightening)mc);

            addChild(mc);
            // Maps pan to the horizontal position and centres the sprite on it. For example, with
            // width 800 and pan 0.5, 800 * 1.5 / 2 = 600, minus half the sprite width.
            mc.setX(getWidth() * (bolt.pan + 1) / 2 - lightening.getWidth() / 2);

            // Requests a new layout so that doLayout scales and places the new flash.
            invalidate();
        }
    };

    private Listener<Event> onBoltFlashEnd = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (myPreloadTask == null) return;
            ThunderboltEvent e = (ThunderboltEvent)event;

            Thunderbolt bolt = e.getBolt();
            // A flash end for a bolt whose flash was skipped finds no entry and is ignored.
            DisplayObject mc = myBoltToLightening.get(bolt.getUin());
            if (mc == null) return;
            if (mc.parent != null) {
                removeChild(mc);
            }
            else {
                DebugLog.logSevere("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin());
            }

            // The entry is dropped even when the sprite was already detached, so the map holds
            // only flashes whose end has not yet arrived.
            myBoltToLightening.remove(bolt.getUin());
        }
    };

    private Listener<Event> onBoltFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (myPreloadTask == null) return;
        }
    };

    /**
     * Stores the atlas only on success. On error myAtlas stays null, and flash start keeps
     * skipping because it checks the task error.
     */
    private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {

            if (myPreloadTask.getError() == null) {
                myAtlas = myPreloadTask.getAtlas();
            }
            else {
                DebugLog.logSevere("LighteningBox texture load error...\n" + myPreloadTask.getError());
            }
        }
    };
    /**
     * Used as the wrap limit for the frame index in flash start.
     */
    private static final int N_SAMPLES = 7;
    private static final String TEXTURE_PATH = "stage/sky/lightening";

    private TextureAtlasLoadTask myPreloadTask;
    private TextureAtlas myAtlas;
    private int myLightningFrameIndex = 1;
    /**
     * Active flashes, keyed by Thunderbolt uin, added on flash start and removed on flash end.
     */
    private HashMap<String, Lightening> myBoltToLightening = new HashMap<>();

    public LighteningBox(Sky sky) {
       super(sky);
    }

    /**
     * Builds a flash from an explicit frame number rather than the rotating index. It needs the
     * atlas to be loaded first, which isPreloaded reports.
     */
    public Lightening createLightening(int frame) {
        TextureRegion region = myAtlas.getRegion("lightening_" + StringUtils.instance.twoDigits(frame));
        TextureSprite lightening = new TextureSprite(region);
        return new Lightening(lightening);
    }

    @Override
    protected void doContentVisible(boolean value) {
        ThunderModel thunder = getSkyModel().stageModel.thunder;
        // On becoming visible it subscribes to the thunder events and detaches any flashes still
        // stored. Their map entries remain, so a later flash end still clears them.
        if (value) {
            thunder.onStart.add(onBoltStart);
            thunder.onFlashStart.add(onBoltFlashStart);
            thunder.onFlashEnd.add(onBoltFlashEnd);
            thunder.onFinish.add(onBoltFinish);
            for (String key : myBoltToLightening.keySet()) {
                Lightening lightening = myBoltToLightening.get(key);
                if (lightening.parent != null) {
                    removeChild(lightening);
                }
            }
        }
        else {
            thunder.onStart.remove(onBoltStart);
            thunder.onFlashStart.remove(onBoltFlashStart);
            thunder.onFlashEnd.remove(onBoltFlashEnd);
            thunder.onFinish.remove(onBoltFinish);
        }
    }

    @Override
    protected void doLayout() {
        for (String key : myBoltToLightening.keySet()) {
            Lightening lightening = myBoltToLightening.get(key);
            // Scales each flash to 105% of the box height. For example, a box height of 400 and a
            // body height of 200 give s = 420 / 200 = 2.1.
            float s = (getHeight() + getHeight() * 0.05f) / lightening.getBody().getHeight();
            // In about 40% of layouts the scale is reduced by a random amount below 0.5, which
            // varies the sizes of the flashes.
            if (Math.random() < 0.4f) s = (float)(s - Math.random() / 2);
            lightening.setScaleX(s);
            lightening.setScaleY(s);
            // Raises the flash by a tenth of its unscaled body height so its top starts above the
            // box.
            lightening.setY(-lightening.getBody().getHeight() * 0.1f);
        }
    }

    public boolean isPreloaded() {
        return myAtlas != null;
    }

    /**
     * Creates and starts the load only once; later calls return the same task. Textures are read
     * from the stage model's clipDir joined with TEXTURE_PATH.
     */
    public TextureAtlasLoadTask preload() {
        if (myPreloadTask != null) return myPreloadTask;
        String dir = getSkyModel().stageModel.clipDir + "/" + TEXTURE_PATH;
        Stage stage = mySky.getStage();
        if (stage == null) {
            DebugLog.logInfo("stage is null");
        }
        FrameRenderer renderer = (FrameRenderer)stage.getRenderer();
        myPreloadTask = new TextureAtlasLoadTask(renderer, dir);
        myPreloadTask.onFinishCallback = onPreloadFinish;
        myPreloadTask.start();
        return myPreloadTask;
    }
}
