/*
 * Draws one egg as a tappable sprite in a landscape and keeps it in step with the egg and the
 * stage model. The egg's colors and spot visibility are copied onto named child layers once, at
 * construction. After that, egg changes and the stage's fun mode decide visibility, and stage
 * light changes recolor the sprite. A tap marks the egg found, hides it and plays a sound panned
 * to its screen position. The listeners added in the constructor are removed in doDispose.
 */
package yo.lib.gl.effects.eggHunt;

import app.core.DisplayInfo;
import app.audio.SoundManager;
import app.events.ValueEvent;
import app.render.RsMotionEvent;

import rs.lib.gl.display.TapDetector;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class EggActor extends LandscapeActor {
    private Egg myEgg;
    private DisplayObject myColorLayer;
    private DisplayObject mySpots;
    private DisplayObject myOutline;
    private TapDetector myTapListener = new TapDetector();
    private final Listener onEggChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The egg is shown only while it is still missing and the stage's fun mode is on.
            boolean visible = true;
            if (EggActor.this.myEgg.isFound() || !EggActor.this.landscapeView.getStageModel().haveFun()) {
                visible = false;
            }
            EggActor.this.setVisible(visible);
        }
    };
    private final TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
        @Override
        public void handle(RsMotionEvent event) {
            EggActor.this.myEgg.setFound(true);
            EggActor.this.setVisible(false);
            EggActor.this.makeTapSound();
        }
    };
    private final Listener<Event> onStageModelChange = event -> {
        // A stage change can still arrive after disposal, and it is skipped then.
        if (EggActor.this.isDisposed()) {
            return;
        }
        YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent) event).value;
        if (delta.all || delta.light) {
            EggActor.this.updateLight();
        }
    };

    public EggActor(Egg egg, LandscapeView landscapeView) {
        super(landscapeView, landscapeView.getYostage().getTextureController().landscapeShareTask.getSpriteTree().buildDobForKey("EasterEggSymbol"));
        this.myEgg = egg;
        name = "egg";
        autodispose = true;
        // The hit area is 30% of a 160-unit size scaled by density, for example 48 by 48 at
        // density 1.
        float SIZE = 160.0f * DisplayInfo.densityScale;
        autoSizeAndHitArea((int) (0.3f * SIZE), (int) (0.3f * SIZE));
        egg.onChange.add(this.onEggChange);
        this.myColorLayer = getContainer().getChildByName("colorLayer");
        this.myColorLayer.setColorLight(this.myEgg.color);
        this.mySpots = getContainer().getChildByName("spots");
        this.mySpots.setVisible(this.myEgg.spotsVisible);
        this.mySpots.setColorLight(this.myEgg.spotColor);
        this.myOutline = getContainer().getChildByName("outline");
        this.myOutline.setVisible(false);
        YoStageModel model = landscapeView.getStageModel();
        // The same visibility rule as onEggChange, applied once for the initial state.
        setVisible(!this.myEgg.isFound() && model.haveFun());
        this.myTapListener.addListener(this, this.onTap);
        setInteractive(true);
        model.onChange.add(this.onStageModelChange);
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        // Light is applied once the actor is added, and later updates come from stage model
        // changes.
        updateLight();
    }

    @Override
    protected void doDispose() {
        this.myEgg.onChange.removeListener(this.onEggChange);
        this.myTapListener.removeListener();
        this.myTapListener = null;
        this.landscapeView.getStageModel().onChange.removeListener(this.onStageModelChange);
        this.myEgg = null;
        super.doDispose();
    }

    protected void makeTapSound() {
        if (this.landscapeView != null) {
            SoundManager soundPool = this.landscapeView.getYostage().getSoundPool();
            if (soundPool != null) {
                SoundManager.SoundEntry soundEntry = soundPool.load("yolib/bike_bell-01");
                // Maps screen x to a stereo pan: the left edge gives -1, the view's middle gives 0
                // and the right edge gives 1, with values beyond the edges clamped.
                soundEntry.pan = Math.min(1.0f, Math.max(-1.0f, getScreenX() / this.landscapeView.getWidth() * 2.0f - 1.0f));
                soundEntry.volume = Math.min(1.0f, Math.max(0.0f, 0.2f));
                soundEntry.play();
            }
        }
    }

    public void setLandscapeVectorCoordinates(DisplayObjectContainer glCoordinateDob, float x, float y) {
        // Scales landscape-vector coordinates, converts them from the land's local space to global
        // space and then into glCoordinateDob's space, and places the actor there.
        float scale = getLandscapeVectorScale();
        Point2 pt = new Point2(x * scale, y * scale);
        this.landscapeView.land.dob.localToGlobal(pt, pt);
        glCoordinateDob.globalToLocal(pt, pt);
        setWorldX(pt.getX());
        setWorldY(pt.getY());
    }

    public void setOutlineVisible(boolean on) {
        this.myOutline.setVisible(on);
    }

    protected void updateLight() {
        if (this.landscapeView != null) {
            float[] m = requestColorTransform();
            // Fills the actor's color-transform matrix for its distance from the stage model, then
            // applies it.
            this.landscapeView.getStageModel().findColorTransform(m, this.distance);
            applyColorTransform();
        }
    }
}
