/*
 * Runs an on-screen tutorial for the HUD swipe: a finger sprite and a hint label are added to the
 * scene and animated by a 16 ms timer. Two states alternate as the HUD's state events arrive.
 * SWIPE_DOWN applies while the HUD is open and the finger shows dragging it up; SWIPE_UP applies
 * while it is closed, the folder blinks and the finger points under the temperature. The tutorial
 * completes after the HUD has been through both states, or, in MODE_SWIPE_DOWN, as soon as it
 * opens. Completion or stop removes what start added and dispatches finished. All handlers are
 * registered in start, which also looks up the views they use.
 */
package yo.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.Signal;
import app.main.AppController;
import app.view.InspectorMorpher;
import app.stage.screen.StageScreen;
import app.stage.screen.SwipePanel;
import app.ui.StageViewController;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.core.Analytics2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.Timer;

import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

public class SwipeHudController {
    /**
     * STATE_INITIAL applies before start, and the other two states follow the open and closed HUD
     * as described for the class.
     */
    private static int STATE_INITIAL = 0;
    private static int STATE_SWIPE_DOWN = 1;
    private static int STATE_SWIPE_UP = 2;

    /**
     * MODE_SWIPE_DOWN always begins in SWIPE_UP and completes on the first opening of the HUD.
     * MODE_ANY needs two transitions.
     */
    public static int MODE_ANY = 0;
    public static int MODE_SWIPE_DOWN = 1;

    private Button2 hintOverlay;
    private DisplayObjectContainer fingerView;
    private SwipePanel hudSwipe;
    private InspectorFolder inspectorFolder;
    private Inspector inspector;
    private TemperatureIndicator temperatureIndicator;
    private TimeBar timeBar;

    private AppController hostStage;
    /**
     * Base finger scale, multiplied by the input handler's scale and, during the press phase, by
     * the press factor.
     */
    private float fingerScale;
    private int state = STATE_INITIAL;
    /**
     * Set once in start to the starting state. Comparing against it later tells whether the HUD
     * has already passed through the other state.
     */
    private int previousState = state;
    private Timer frameTimer;
    /**
     * Start of the current 2-second animation cycle. It is reset when the anchor's X changes or
     * the finger's visibility flips, so the cycle restarts at the press phase.
     */
    private long lastMoveTime;
    private float lastX;
    private float lastY;
    /**
     * Drag end point in the finger's parent coordinates, two finger heights above the origin. The
     * drag starts from (lastX, lastY).
     */
    private float targetY;

    private int mode = MODE_ANY;
    private boolean disposed = false;
    /**
     * Makes the drag start slowly and speed up.
     */
    private Interpolator interpolator = new AccelerateInterpolator();

    /**
     * Re-places the finger and hint after every scene layout.
     */
    private Listener<Event> onLayout = (Event e) -> {
        updatePositions();
    };

    private Listener<Event> onFrame = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (state == STATE_SWIPE_DOWN) {
                animateFinger();
            } else if (state == STATE_SWIPE_UP) {
                // Blink with a one-second period. The formula |t-0.5|*1.6+0.2 gives alpha 1.0 at
                // the ends and 0.2 at mid-second; for example, t=0.25 gives 0.6.
                float t = (float) (System.currentTimeMillis() % 1000) / 1000;
                t = Math.abs(t - 0.5f) * 0.8f * 2 + 0.2f;
                inspectorFolder.setAlpha(t);
            }
        }
    };

    private Listener<Event> onFolderTouchUp = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Clears the folder's pressed look after a swipe touch and rechecks whether the finger
            // should show.
            inspectorFolder.skin.setPressed(false);
            updateFingerVisibility();
        }
    };

    private Listener<Event> onSwipeChanged = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Runs first because a syncing HUD hides the finger and pauses the frame timer.
            updateFingerVisibility();
            if (SwipeHudController.this.state == STATE_SWIPE_DOWN) {
                if (!hudSwipe.isOpen()) {
                    // The HUD has just closed. Having started in SWIPE_UP, it has now opened and
                    // closed, which completes the tutorial; otherwise the state switches to
                    // tapping the temperature.
                    if (previousState == STATE_SWIPE_UP) {
                        onSwipeDone();
                        return;
                    }
                    state = STATE_SWIPE_UP;
                    ComponentHost holder = hostStage.getStageHolder().getSceneRoot().getInputHandler();
                    float scale = holder.getScale();
                    // Restores the plain scale, dropping any press factor the drag animation left
                    // on the finger.
                    fingerView.setScaleX(fingerScale * scale);
                    fingerView.setScaleY(fingerScale * scale);
                    updateHint();
                }
            } else if (SwipeHudController.this.state == STATE_SWIPE_UP) {
                if (hudSwipe.isOpen()) {
                    // The completion flag is written through the main-thread dispatcher whenever
                    // the HUD opens in this state, even when the tutorial continues.
                    SystemContext.getInstance().mainThreadDispatcher.execute(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            GeneralOptions.setTutorialSwipeDownComplete(true);
                            return null;
                        }
                    });

                    // Completes if the run started in SWIPE_DOWN, meaning the HUD has now closed
                    // and reopened, or if the mode only requires the opening.
                    if ((previousState == STATE_SWIPE_DOWN) || (mode == MODE_SWIPE_DOWN)) {
                        onSwipeDone();
                        return;
                    }

                    state = STATE_SWIPE_DOWN;
                    // Stops the blink at full opacity before the drag animation takes over.
                    inspectorFolder.setAlpha(1.0f);
                    updateFingerVisibility();
                    animateFinger();
                    updateHint();
                }
            }
            // Moves the finger and hint to the new state's anchor. Not reached after onSwipeDone,
            // since those branches return first.
            updatePositions();
        }
    };
    /**
     * Called on an inspector folder action.
     */
    private Listener<Event> onFolderAction = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // A folder action in SWIPE_UP, after starting in SWIPE_DOWN, removes the hint label
            // and leaves only the finger.
            if ((state == STATE_SWIPE_UP) && (previousState == STATE_SWIPE_DOWN)) {
                if (hintOverlay != null) {
                    hintOverlay.parent.removeChild(hintOverlay);
                    hintOverlay = null;
                }
                return;
            }
        }
    };
    /**
     * Dispatched with null by dispose, both on completion and on stop.
     */
    public Signal finished = new Signal();
    private boolean started;

    public SwipeHudController(AppController stage) {
        hostStage = stage;
    }

    private void onSwipeDone() {
        Analytics2.trackEvent("tut_hud_swipe_done", null);
        dispose();
    }

    private void dispose() {
        // disposed stops updatePositions from touching the released views. Cleanup is keyed on
        // frameTimer, which start creates, so a dispose without a live timer skips it but still
        // dispatches finished.
        this.disposed = true;
        if (this.frameTimer != null) {
            this.frameTimer.stop();
            this.frameTimer.getTickEvent().removeListener(this.onFrame);
            this.frameTimer = null;
            this.hudSwipe.swipeEvent.removeListener(this.onFolderTouchUp);
            this.hudSwipe.stateEvent.removeListener(this.onSwipeChanged);
            this.hudSwipe = null;
            this.inspectorFolder.setAlpha(1.0f);
            this.inspectorFolder.onAction.removeListener(this.onFolderAction);
            this.hostStage.getStageHolder().sceneView.getOnAfterLayout().removeListener(this.onLayout);
            if (this.fingerView != null) {
                DisplayObject fingerView = this.fingerView;
                fingerView.parent.removeChild(fingerView);
                this.fingerView = null;
            }
            if (this.hintOverlay != null) {
                DisplayObject hint = this.hintOverlay;
                hint.parent.removeChild(hint);
                this.hintOverlay = null;
            }
        }
        this.finished.dispatch(null);
    }

    private void updatePositions() {
        if (disposed) {
            return;
        }

        StageViewController views = hostStage.getStageHolder();
        StageScreen v = views.sceneView;
        Stage stage = views.getSceneRoot();
        ComponentHost host = stage.getInputHandler();
        float scale = host.getScale();
        boolean portrait = stage.getWidth() < stage.getHeight();
        // In SWIPE_DOWN the finger anchors on the centre of the open inspector, otherwise of the
        // visible time bar, otherwise of the temperature indicator. The point is converted to
        // global coordinates and then into the finger's parent coordinates.
        if (this.state == STATE_SWIPE_DOWN) {
            Point2 p = new Point2();
            if (this.inspectorFolder.isOpen()) {
                p.setX(this.inspector.getX() + this.inspector.getWidth() / 2);
                p.setY(this.inspector.getY() + this.inspector.getHeight() / 2);
                this.inspector.parent.localToGlobal(p, p);
            } else if (this.timeBar.isVisible()) {
                p.setX(this.timeBar.getX() + this.timeBar.getWidth() / 2);
                p.setY(this.timeBar.getY() + this.timeBar.getHeight() / 2);
                this.timeBar.parent.localToGlobal(p, p);
            } else {
                p.setX(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2);
                p.setY(this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() / 2);
                this.temperatureIndicator.parent.localToGlobal(p, p);
            }

            this.fingerView.parent.globalToLocal(p, p);
            // Only a change in X restarts the cycle, so the finger replays from the press phase
            // when the anchor moves sideways.
            if (this.lastX != p.getX()) {
                this.lastX = p.getX();
                this.lastMoveTime = System.currentTimeMillis();
            }

            this.lastY = p.getY();
            this.targetY = -DisplayUtil.instance.getObjectHeight(this.fingerView) * 2.0f;
            animateFinger();
        } else if (this.state == STATE_SWIPE_UP) {
            // Validated first so its size is current. The finger is then centred 2 scaled units
            // below the indicator's bottom edge.
            this.temperatureIndicator.validate();
            Point2 p = new Point2();
            p.setX(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2);
            p.setY(this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + 2 * scale);
            this.temperatureIndicator.parent.localToGlobal(p, p);
            this.fingerView.parent.globalToLocal(p, p);
            this.fingerView.setX(p.getX());
            this.fingerView.setY(p.getY());
        }
        UiControl hint = this.hintOverlay;
        if (hint != null) {
            hint.apply();
            // Caps the label at 300 scaled units or the stage width minus 10. For example, stage
            // width 400 at scale 2 gives min(380, 600) = 380.
            this.hintOverlay.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * scale, 300 * scale));
            this.hintOverlay.invalidate();
            this.hintOverlay.apply();
            int x = (int) (stage.getWidth() / 2 - this.hintOverlay.getWidth() / 2);
            UiControl hud = v.getHud();
            // Base Y is the HUD's bottom shifted by its current swipe offset. On landscape
            // tablets, the time bar's bottom plus 25 scaled units is used instead.
            int y = (int) (hudSwipe.getSwipeController().getOffset() + hud.getHeight());
            if (DisplayInfo.isTablet && !portrait) {
                TimeBar timeBar = v.getTimeBarController().getTimeBar();
                y = (int) (timeBar.getY() + timeBar.getHeight() + 25 * scale);
            }
            // Adds 25 scaled units in SWIPE_DOWN and 50 otherwise. For example, a base of 200 at
            // scale 2 gives 250 and 300.
            if (this.state != STATE_SWIPE_DOWN) {
                y += 50 * scale;
            } else {
                y += 25 * scale;
            }
            this.hintOverlay.setX(x);
            this.hintOverlay.setY(y);
        }
    }

    /**
     * Called only in SWIPE_DOWN. Each 2-second cycle holds the press at 1.3x for the first 20%,
     * shrinks linearly to 1.0x over the next 20%, then drags from lastY to targetY over the last
     * 60%. For example, t=0.3 gives 1.3-0.1*1.5 = 1.15.
     */
    private void animateFinger() {
        ComponentHost host = hostStage.getStageHolder().getSceneRoot().getInputHandler();
        float scale = host.getScale();
        long dt = System.currentTimeMillis() - this.lastMoveTime;
        // While the finger is hidden, neither the finger nor the HUD offset moves.
        if (this.fingerView.isVisible()) {
            float t = Math.abs((dt % 2000) / 2000.0f);
            float x = this.lastX;
            float fingerY;
            float pressScale;
            float dragProgress;

            if (t < 0.2) {
                fingerY = this.lastY;
                pressScale = 1.3f;
                dragProgress = 1;
            } else if (t < 0.4) {
                fingerY = this.lastY;
                pressScale = 1.3f - ((t - 0.2f) * 0.3f / 0.2f);
                dragProgress = 1;
            } else {
                float p = this.interpolator.getInterpolation((t - 0.4f) / 0.6f);
                fingerY = this.lastY + p * (this.targetY - this.lastY);
                pressScale = 1.0f;
                dragProgress = 1;
            }
            this.fingerView.setX(x);
            this.fingerView.setY(fingerY);
            this.fingerView.setScaleX(this.fingerScale * pressScale * scale);
            this.fingerView.setScaleY(this.fingerScale * pressScale * scale);

            // dragProgress stays 1 in the press phases, so the offset is 0 there, and runs from 0
            // to 1 during the drag. For example, t=0.7 gives 0.5, the deepest offset.
            if ((t > 0.4) && (t < 1)) {
                dragProgress = (t - 0.4f) / 0.6f;
            }
            // The HUD offset is 75*scale*(|dragProgress-0.5|-0.5). It is 0 at the start and end of the drag,
            // and -37.5*scale at the middle.
            this.hudSwipe.getSwipeController().setOffset(75 * scale * (Math.abs(dragProgress - 0.5f) - 0.5f));
        }
    }

    private void updateHint() {
        String s;
        if (this.state == STATE_SWIPE_DOWN) {
            s = LocaleManager.getString("To hide weather information, drag it upwards");
        } else {
            s = LocaleManager.getString("Tap the temperature to reveal weather information");
        }
        this.hintOverlay.setText(s);
    }

    private void updateFingerVisibility() {
        if (this.fingerView == null) {
            return;
        }
        // The finger is hidden and the frame timer paused while the HUD reports syncing. A flip
        // restarts the cycle, and hiding in SWIPE_UP ends the blink at full opacity.
        boolean visible = !this.hudSwipe.isSyncing();
        if (this.fingerView.isVisible() == visible) {
            return;
        }
        this.lastMoveTime = System.currentTimeMillis();
        this.fingerView.setVisible(visible);
        this.frameTimer.setRunning(visible);
        if ((this.state == STATE_SWIPE_UP) && !visible) {
            this.inspectorFolder.setAlpha(1.0f);
        }
    }

    public void start() {
        // A second start is reported but still carries on.
        if (this.started) {
            DebugLog.reportError("TutorialHudSwipeController.start() for the second time");
        }
        this.started = true;
        Analytics2.trackEvent("tut_hud_swipe_start", null);
        StageViewController stageViewController = hostStage.getStageHolder();
        StageScreen v = stageViewController.sceneView;
        ComponentHost componentHost = stageViewController.getSceneRoot().getInputHandler();
        float scale = componentHost.getScale();
        this.disposed = false;
        this.hudSwipe = v.getHud();
        this.hudSwipe.swipeEvent.add(this.onFolderTouchUp);
        this.hudSwipe.stateEvent.add(this.onSwipeChanged);
        InspectorMorpher m = v.getInspectorFolderController();
        this.temperatureIndicator = m.getTemperatureIndicator();
        this.inspector = m.getInspector();
        this.inspectorFolder = m.getFolder();
        this.inspectorFolder.onAction.add(this.onFolderAction);
        this.timeBar = v.getTimeBarController().getTimeBar();
        this.fingerScale = GuideScales.getScale();
        this.fingerView = hostStage.tutorialTask.getAtlas().getDisplayObject("finger");
        // The pivot (72, 0) in the sprite's own units is the point that positioning and scaling
        // act around.
        this.fingerView.setPivotX(72f);
        this.fingerView.setPivotY(0f);
        this.fingerView.setScaleX(this.fingerScale * scale);
        this.fingerView.setScaleY(this.fingerScale * scale);
        v.addChild(this.fingerView);
        Button2 hint = new Button2();
        hint.setAlphaKey("alpha");
        hint.setColorKey("color");
        hint.setEnabled(false);
        hint.fontStyle = componentHost.getDelegate().getFontStyle();
        hint.setHudReadConflict(v.getHudReadConflict());
        this.hintOverlay = hint;
        v.addChild(this.hintOverlay);
        v.getOnAfterLayout().add(this.onLayout);
        state = STATE_SWIPE_DOWN;
        // Starts in SWIPE_DOWN only with the HUD open and MODE_ANY. An open HUD with
        // MODE_SWIPE_DOWN is logged and still begins in SWIPE_UP.
        if (!hudSwipe.isOpen() || mode == MODE_SWIPE_DOWN) {
            if (hudSwipe.isOpen()) {
                ErrorLogger.recordException(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
            }
            state = STATE_SWIPE_UP;
        }

        previousState = state;
        updateHint();
        this.lastMoveTime = System.currentTimeMillis();
        // 16 ms per tick, roughly 60 frames per second.
        this.frameTimer = new Timer(16);
        this.frameTimer.getTickEvent().add(onFrame);
        this.frameTimer.start();
        // Also runs or pauses the timer to match the finger's visibility before the first
        // positioning.
        updateFingerVisibility();
        updatePositions();
    }

    public void stop() {
        dispose();
    }

    public void setMode(int value) {
        // mode is read in start and when the HUD opens, so a change mid-run affects only the
        // completion check.
        if (mode == value) {
            return;
        }
        mode = value;
    }


}
