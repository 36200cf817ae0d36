/*
 * Turns touch events from the scene's surface view into landscape gestures. A one-finger drag
 * locks to a horizontal time pan or a vertical pan once it passes the touch slop, a two-finger
 * scroll pans the view, and a pinch zooms it. Each event feeds Android's scale and gesture
 * detectors, then a per-action handler that keeps touch flags in fields and hands landscape work
 * to the app's thread controller. Horizontal drags and their fling shift the model's time, while
 * multi-touch or scaling drives the transforming flag, whose end stores the view transform per
 * orientation. Nothing is received until start attaches; dispose stops handling at once and
 * detaches later.
 */
package app.view;

import android.content.res.Configuration;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.Signal;
import app.render.RsMotionEvent;
import app.render.TouchDispatcher;
import app.touch.FlingTracker;

import app.main.AppController;
import p.b.location.LocationModelHolder;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.Timer;

import yo.host.options.LocationIdStore;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

public class LandscapeGestureHandler {
    /**
     * Gates only the idle release and the tap-timer update; touch tracking, panning and zooming
     * still run when false.
     */
    public boolean enabled = true;
    /**
     * Each is dispatched on the thread controller. horizontalPanSignal fires once when a drag
     * locks horizontal and horizontalPanEndSignal when it lifts. verticalPanEndSignal fires once
     * when a drag locks vertical and verticalPanSignal when it lifts. touchMovedSignal carries a
     * timestamped event on each vertical move, and zoomSignal fires when transforming changes.
     */
    public Signal horizontalPanSignal = new Signal<>();
    public Signal horizontalPanEndSignal = new Signal<>();
    public Signal verticalPanEndSignal = new Signal<>();
    public Signal touchMovedSignal = new Signal<>();
    public Signal verticalPanSignal = new Signal<>();
    public Signal zoomSignal = new Signal<>();

    private Stage viewport;
    private AppController app;
    /**
     * Written only inside thread controller tasks; isMoving and getDownPoint drain that queue
     * before reading it.
     */
    private TouchState touchState = new TouchState();

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set on the main thread when a down lands on an object outside the landscape stage. While
     * set, move, up, pointer-up, cancel, queued time shifts and idle updates are dropped; each new
     * down clears it.
     */
    private boolean ignoring = false;
    /**
     * Origin for the slop and direction tests of the active pointer; after a horizontal lock its x
     * follows the finger. It is null between gestures and once a pinch or two-finger scroll takes
     * over.
     */
    private Point2 downPoint;
    /**
     * Result of the hit test at the last down, set on the thread controller; when non-null, moves
     * and ups send no signals and the idle release is skipped.
     */
    private DisplayObjectContainer hitObject;
    /**
     * Restarted on each down for the double-tap timeout; a second down while it still runs marks a
     * pending double tap, and its tick triggers the single-tap update.
     */
    private Timer tapTimer;
    private boolean disposed;
    private Listener touchListener = new Listener<Event>() {

        @Override
        public void onEvent(Event e) {
            // dispose sets this before nulling the detectors, so events arriving after dispose
            // never reach a null detector.
            if (disposed) {
                return;
            }
            MotionEvent motionEvent = ((RsMotionEvent)e).getMotionEvent();
            // Stays -1 when the masked action can't be read; the detectors still see the event but
            // no case below matches.
            int action = -1;
            try {
                action = MotionEventCompat.getActionMasked(motionEvent);
            } catch (IllegalArgumentException ie) {
                ErrorLogger.setStringKey("e", motionEvent.toString());
                ErrorLogger.recordException(ie);
            }

            // Both detectors see every event first, so multi-touch and scaling flags set in their
            // callbacks are current when the per-action handler runs.
            scaleDetector.onTouchEvent(motionEvent);
            gestureDetector.onTouchEvent(motionEvent);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onDown2(motionEvent);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    onPointerDown(motionEvent);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onMove(motionEvent);
                    break;

                case MotionEvent.ACTION_UP:
                    onUp(motionEvent);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    onPointerUp(motionEvent);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    onCancel(motionEvent);
                    break;

            }
        }
    };

    private boolean pressed = false;
    private boolean scrollingHorizontal = false;
    private boolean scrollingVertical = false;
    private boolean multiTouch = false;
    private boolean scaling = false;
    private int activePointerId;
    private boolean transforming = false;
    private FlingTracker flingTracker;
    /**
     * True from a down that arrives while the tap timer still runs until the matching up; moves
     * are ignored meanwhile, and an up within the timeout counts as a double tap.
     */
    private boolean tapPending = false;
    /**
     * Set when a down lands on a pending tap or an unfinished scroll, so the next timer tick runs
     * no update.
     */
    private boolean skipNextTap = false;
    private boolean singleTouch;
    private Listener processorListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Inertia deltas from the fling started at the end of a horizontal drag take the same
            // time shift path as the drag itself.
            FlingTracker.InertiaEvent event = (FlingTracker.InertiaEvent)e;
            scheduleTimeShift(event.delta);
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener;

    public LandscapeGestureHandler(AppController app, Stage view) {
        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent moveEvent, float distanceX, float distanceY) {
                // A second finger switches into multi-touch; while a single-finger direction lock
                // holds, the scroll is left to handleMove and the view isn't panned.
                if (moveEvent.getPointerCount() > 1 && !multiTouch) {
                    setMultiTouch(true);
                }
                if (!multiTouch || scrollingVertical || scrollingHorizontal) {
                    return false;
                }
                // Drops single-finger tracking so handleMove can't lock a direction during the
                // two-finger pan.
                if (downPoint != null) {
                    resetTouch();
                }
                if (!multiTouch) {
                    setMultiTouch(true);
                }
                // GestureDetector reports distance as previous minus current position, so negating
                // gives the finger's movement: a move from x=200 to x=230 reports distanceX=-30
                // and pans by +30.
                app.getThreadController().call(() -> {
                    panView(-distanceX, -distanceY);
                    return null;
                });
                return true;
            }
        };
        this.app = app;
        this.viewport = view;
    }

    /**
     * Cancel current touch tracking
     */
    private void resetTouch() {
        downPoint = null;
        pressed = false;
        scrollingVertical = false;
        scrollingHorizontal = false;
    }

    private void detachListeners () {
        // attached is only set by attachListeners, so detaching before start does nothing.
        if (!attached) {
            return;
        }

        // The timer is stopped before its reference is dropped, and the fling listener is removed
        // before the tracker is disposed.
        tapTimer.stop();
        tapTimer = null;
        app.getStageHolder().surfaceView.touchEvents.remove(touchListener);
        flingTracker.dispatcher.removeListener(processorListener);
        flingTracker.dispose();
        flingTracker = null;
    }

    private boolean attached;

    private void attachListeners () {
        // After dispose, start has no effect.
        if (disposed) {
            return;
        }

        attached = true;

        // Detectors, timer and fling tracker are all created here, and touch events are only
        // subscribed below, so no event arrives before they exist.
        gestureDetector = new GestureDetector(app.getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(app.getContext(), scaleListener);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Debug2.isEnabled) {
            // quick scale (zoom by double tap) stays enabled only in debug mode
            scaleDetector.setQuickScaleEnabled(false);
        }
        Timer tapTimer;

        app.getStageHolder().surfaceView.touchEvents.add(touchListener);
        flingTracker = new FlingTracker();
        flingTracker.dispatcher.add(processorListener);
        // The delay is the platform's double-tap timeout; each tick goes to tapListener.
        tapTimer = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
        tapTimer.getTickEvent().add(tapListener);
        this.tapTimer = tapTimer;
    }

    private void cancelTouch() {
        // Before start or after detach there is no tracker to reset.
        if (flingTracker == null) {
            return;
        }
        flingTracker.reset();
    }

    /**
     * Called when an up completes a double tap; on the thread controller it releases the sleep
     * controller unless the down hit an object.
     */
    private void scheduleIdleUpdate() {
        if (ignoring) {
            return;
        }

        if (!enabled)  {
            return;
        }
        app.getThreadController().post(() -> {
            if (hitObject != null) {
                return;
            }
            app.getSleepController().release();
        });
    }

    /**
     * Called from the tap timer tick when no finger is down; runs the landscape controller's noop
     * on the thread controller.
     */
    private void runUpdate() {
        if (!enabled)  {
            return;
        }
        app.getThreadController().call(() -> {
            app.getLandscapeController().noop.run();
            return null;
        });
    }

    private ScaleGestureDetector.OnScaleGestureListener  scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

        private void applyScale(ScaleGestureDetector detector) {
            // A one-finger drag that already locked a direction keeps priority over pinch zoom.
            if (scrollingVertical || scrollingHorizontal) {
                return;
            }

            if (downPoint != null) {
                resetTouch();
            }

            // Factor and focus are copied into locals before the call, so the queued zoom doesn't
            // read the detector later.
            float scale = clampScale(detector);
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            app.getThreadController().call(() -> {
                zoomView(scale, x, y);
                return null;
            });
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            clampScale(detector);
            applyScale(detector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            float scale = clampScale(detector);
            int touchSlop = DisplayInfo.touchSlop;

            DebugLog.i( "gesture.onScaleBegin(), " + "scale=" + scale);
            // onScaleEnd applies its last step before lowering scaling, whose end stores the view
            // transform.
            setScaling(true);

            applyScale(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float scale = clampScale(detector);
            applyScale(detector);
            setScaling(false);
            DebugLog.i( "gesture.onScaleEnd(), " + "scale=" + scale);
        }

        // Limits one step to ±10%: a factor of 1.25 becomes 1.1, 0.5 becomes 0.9, and 1.04 passes,
        // so a fast pinch zooms at most 10% per event.
        private float clampScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (scale < 0.9f) {
                scale = 0.9f;
            } else if (scale > 1.1f) {
                scale = 1.1f;
            }
            return scale;
        }

    };
    private Listener tapListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            // A tick after a down that interrupted a pending tap or an unfinished scroll is
            // consumed without an update.
            if (skipNextTap){
                skipNextTap = false;
                return;
            }
            // Runs only when no finger is down at the tick, for example after a single tap that
            // lifted within the double-tap timeout.
            if (!pressed) {
                runUpdate();
            }
        }
    };

    public void start () {
        // Listeners are attached on the main thread dispatcher, the same place dispose detaches
        // them.
        SystemContext.getInstance().mainThreadDispatcher.call(() -> {
            attachListeners();
            return null;
        });
    }

    public void stop () {
        // Only drops fling tracking; listeners stay attached.
        SystemContext.getInstance().mainThreadDispatcher.call(() -> {
            cancelTouch();
            return null;
        });
    }

    private void onFocusChanged(float x, float y) {
    }

    private void onPointerDown(MotionEvent e) {
        if (ignoring) {
        }
    }

    private void onDown2(MotionEvent e) {
        // Each new gesture clears ignoring; the hit test below may set it again.
        pressed = true;
        ignoring = false;
        final int pointerIndex = MotionEventCompat.getActionIndex(e);
        final float x = e.getX(pointerIndex);
        final float y = e.getY(pointerIndex);

        // The first pointer becomes the active pointer that onMove follows.
        activePointerId = e.getPointerId(0);
        downPoint = new Point2(x, y);
        flingTracker.reset();
        // A down during a pending tap or before a scroll was cleared cancels the pending tap and
        // consumes the next tick. Otherwise the down is a pending second tap only if the previous
        // tap's timer still runs: with a 300 ms timeout, a second down 150 ms after the first
        // qualifies.
        if (tapPending || scrollingHorizontal || scrollingVertical) {
            tapPending = false;
            skipNextTap = true;
        }
        else {
            tapPending = tapTimer.isRunning();
        }

        flingTracker.onDown(e);
        // Both branches restart the timer from this down; a pending double tap also drops fling
        // tracking.
        if (tapPending) {
            cancelTouch();
            tapTimer.reset();
            tapTimer.start();
        }
        else {
            tapTimer.reset();
            tapTimer.start();
        }
        app.getThreadController().call(() -> {
            LandscapeGestureHandler.this.onFocusChanged(x, y);
            hitObject = ((TouchDispatcher)viewport.getStageHandle()).findTargetAt(x, y);
            YoStage stage = app.getStageHolder().sceneView.getYostage();
            if (hitObject != null && !DisplayUtil.isDescendantOf(stage, hitObject)) {
                // the touch hit an object outside of the landscape stage
                touchState.lastPoint = null;
                // ignoring is set on the main thread, and not at all once the app is disposing.
                SystemContext.getInstance().mainThreadDispatcher.call(() -> {
                    if (app.isDisposing()) {
                        return null;
                    }
                    ignoring = true;
                    return null;
                });
                return null;
            }
            touchState.lastPoint = new Point2(x, y);
            return null;
        });
    }

    private void onMove(MotionEvent e) {
        if (ignoring) {
            return;
        }
        // The second down of a double tap doesn't drag.
        if (tapPending) {
            return;
        }

        // The active pointer is followed by id because its index can change as fingers lift; -1
        // means it is absent from this event.
        int pointerIndex = e.findPointerIndex(activePointerId);
        if (pointerIndex == -1) {
            return;
        }

        if (pointerIndex >= e.getPointerCount()) {
            DebugLog.failWithStack("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + e.getPointerCount() + ", myActivePointerId=" + activePointerId);
            return;
        }

        final float x, y;
        try {
            x = e.getX(pointerIndex);
            y = e.getY(pointerIndex);
        }
        catch (Exception e2) {
            // Only in tracing mode does this fail loudly; otherwise the move is skipped.
            if (Debug2.isTracing) {
                throw new RuntimeException("2, unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + e.getPointerCount() + ", e2...\n" + Log2.stackTraceOf(e2));
            }
            return;
        }

        // Drags run only with exactly one finger whose id is 0; other moves are left to the scroll
        // and scale detectors.
        singleTouch = e.getPointerCount() == 1 && e.getPointerId(0) == 0;
        if (singleTouch) {
            handleMove(e, x, y);
        }
    }

    private void handleMove(MotionEvent e, float x, float y) {
        // These copies are true only on the move where the direction locks, so the pan-start
        // signals below fire once per drag.
        boolean tmpScrollingHorizontal = false;
        boolean tmpScrollingVertical = false;
        if (downPoint != null) {
            if (!scrollingHorizontal && !scrollingVertical) {
                float dx = x - downPoint.getX();
                float dy = y - downPoint.getY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                int touchSlop = DisplayInfo.touchSlop;
                // Direction locks once the finger leaves the slop circle: vertical if the move is
                // no wider than tall and not upward, otherwise horizontal. With a down at
                // (100,100) and slop 8, (104,120) is vertical, (100,80) is upward and so
                // horizontal, and (120,110) is horizontal.
                if (distance > touchSlop) {
                    // neither mostly horizontal nor upward
                    if (!(Math.abs(dx)>Math.abs(dy))&&!(dy<0)) {
                        scrollingVertical = true;
                    } else {
                        scrollingHorizontal = true;
                    }
                }
                if (scrollingHorizontal || scrollingVertical) {
                    tmpScrollingVertical = scrollingVertical;
                    tmpScrollingHorizontal = scrollingHorizontal;
                    // A locked drag is no tap, so the timer tick must not run its update.
                    tapTimer.stop();
                }
            }

        }

        // For moves at x=100, 110 and 125, time shifts by 10 and then 15; the fling tracker gets
        // the same moves so onUp can start inertia.
        if (scrollingHorizontal) {
            float dx = x - downPoint.getX();
            // every next delta should be relative to the current point instead of initial point of tap-down
            downPoint.setX(x);
            scheduleTimeShift(dx);
            flingTracker.onMove(e);
        }

        // touchState.moving mirrors the vertical lock and is what isMoving reports.
        final boolean didMove = scrollingVertical;
        // The event is stamped with the current wall time before the task is queued.
        final RsMotionEvent inertiaEvent = new RsMotionEvent(e, System.currentTimeMillis());
        final boolean tmpScrollingHorizontalFinal = tmpScrollingHorizontal;
        final boolean tmpScrollingVerticalFinal = tmpScrollingVertical;
        app.getThreadController().call(() -> {
            if (hitObject != null) {
                // the touch started on an object
                return null;
            }

            if (touchState.lastPoint == null) {
                return null;
            }

            if (tmpScrollingHorizontalFinal) {
                horizontalPanSignal.dispatch(null);
            }
            if (tmpScrollingVerticalFinal){
                verticalPanEndSignal.dispatch(null);
            }
            touchState.moving = didMove;

            if (touchState.moving) {
                touchMovedSignal.dispatch(inertiaEvent);
            }
            return null;
        });
    }

    private void shiftTime(float dx) {
        LocationModelHolder model = app.getModel();
        // Hours per pan is DebugLog.densityScale in virtual reality mode when that isn't NaN, else
        // 5.
        float hoursPerPan = LocationIdStore.isVirtualReality() && !Float.isNaN(DebugLog.densityScale) ? DebugLog.densityScale : 5L;
        // Pixels over dpi give inches, times hours per pan in milliseconds (3.6e6 per hour). With
        // 5 hours, dx=80 at 160 dpi is 0.5 inch, or 9,000,000 ms, which is 2.5 hours later; a
        // negative dx moves time back.
        long millisPerPan = (long) (dx / DisplayInfo.originalDpi * (long) (hoursPerPan * 3.6E06F));
        long time = model.getMomentModel().moment.getMillis() + millisPerPan;
        // The target is the model's current moment plus the shift, animated by the sleep
        // controller.
        app.getSleepController().animateTo(time);
    }

    private void onPointerUp(MotionEvent e) {
        if (ignoring) {
            return;
        }
        int pointerIndex = e.getActionIndex();
        if (downPoint == null) {
            return;
        }

        int pointerId = e.getPointerId(pointerIndex);
        // When the active finger lifts, the other of the first two pointers takes over and
        // downPoint jumps to it, so the next move measures from that finger instead of across
        // fingers.
        if (activePointerId == pointerId && e.getPointerCount() != 0){
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            downPoint.setX(e.getX(newPointerIndex));
            downPoint.setY(e.getY(newPointerIndex));
            activePointerId = e.getPointerId(newPointerIndex);
        }
    }

    private void onUp(MotionEvent e) {
        if (ignoring) {
            return;
        }
        flingTracker.onCancel(e);
        if (multiTouch) {
            setMultiTouch(false);
        }
        pressed = false;
        downPoint = null;
        final boolean tmpScrollingHorizontal = scrollingHorizontal;
        // Only a horizontal drag starts a fling; its inertia events reach processorListener and
        // shift time further.
        if (tmpScrollingHorizontal){
            flingTracker.startFling();
            scrollingHorizontal = false;
        }

        final boolean tmpScrollingVertical = scrollingVertical;
        if (tmpScrollingVertical){
            scrollingVertical = false;
        }

        // An up while the second down's timer still runs completes a double tap: the timer stops
        // so no single-tap update follows, and the idle release is scheduled instead.
        if(tapPending) {
            if(tapTimer.isRunning()) {
                tapTimer.stop();
                scheduleIdleUpdate();
            }
            tapPending = false;
        }

        // With no hit object, lastPoint is cleared and the pan-end signals are sent; a touch that
        // began on an object leaves touchState as it was.
        app.getThreadController().call(() -> {
            if(hitObject != null) return null;
            touchState.lastPoint = null;
            if(tmpScrollingHorizontal){
                horizontalPanEndSignal.dispatch(null);
            }
            if(tmpScrollingVertical){
                touchState.moving = false;
                verticalPanSignal.dispatch(null);
            }
            return null;
        });
    }

    private void onCancel(MotionEvent e) {
        if (ignoring) {
            return;
        }
        // Press and scroll flags stay set after a cancel; the next down sees them and consumes the
        // following tap tick.
        flingTracker.onUp(e);
    }

    public void dispose () {
        disposed = true;
        AppController app = this.app;
        // Both checks throw after disposed is already set, so events stop even when the detach is
        // never queued.
        if (app == null) {
            throw new RuntimeException("myApp is null");
        }

        if (app.getStageHolder() == null) {
            throw new RuntimeException("myApp.getView() is null");
        }

        gestureDetector = null;
        scaleDetector = null;
        // Listener removal goes to the main thread, where attachListeners also runs; called there,
        // it runs inline.
        SystemContext.getInstance().mainThreadDispatcher.postAfterFrame(()-> {
            detachListeners();
            return null;
        });
    }

    public boolean isMoving () {
        // Drains queued thread controller tasks first, so the flag reflects every move and up
        // already handled.
        app.getThreadController().processQueue();
        return touchState.moving;
    }

    private void scheduleTimeShift(float xDelta) {
        // Posted, so ignoring is checked when the shift runs; shifts still queued when a down sets
        // ignoring are dropped.
        app.getThreadController().post(() -> {
            if (ignoring) {
                return;
            }
			applyTimeShift(xDelta);
        });
    }

    public boolean isTransforming() {
        return transforming;
    }

    private void panView(float xdelta, float ydelta) {
        YoStage yoStage = app.getStageHolder().sceneView.getYostage();
        LandscapeView view = yoStage.getLandscape().getView();
        if (view.defaultTransform == null) {
            // view transform is not initialized
            return;
        }
        view.shiftPan(xdelta, ydelta);
    }

    private void applyTimeShift(float deltaX) {
        boolean isRtl = LocaleManager.isRtl;
        // In right-to-left locales the drag direction is reversed, so dragging right moves time
        // back; the current controller's deferred work is then flushed.
        shiftTime(isRtl ? -deltaX : deltaX);
        ControllerRegistry.getCurrentController().getDeferrer().flush();
    }

    private void setMultiTouch(boolean value) {
        // Only a real change reaches updateTransformState.
        if (multiTouch == value) {
            return;
        }
        multiTouch = value;

        updateTransformState();
    }

    public Point2 getDownPoint() {
        app.getThreadController().processQueue();
        return touchState.lastPoint;
    }

    private void zoomView(float scale, float x, float y) {
        YoStage yoStage = app.getStageHolder().sceneView.getYostage();
        LandscapeView view = yoStage.getLandscape().getView();
        if (view.defaultTransform == null) {
            // view transform is not initialized
            return;
        }
        // Zoom compounds: a 1.1 step on zoom 2.0 gives 2.2, anchored at the pinch focus.
        view.setZoom(view.getZoom() * scale, x, y);
    }

    private void setScaling(boolean value) {
        if (scaling == value) {
            return;
        }
        scaling = value;
        updateTransformState();
    }

    private void updateTransformState() {
        // Computed now and captured, so the posted task uses the state at the time of this change
        // even if the flags flip again before it runs.
        boolean scalingOrMultiTouch = scaling || multiTouch;

        app.getThreadController().post(() -> {
            final boolean tmpScalingOrMultiTouch = scalingOrMultiTouch;
            // transforming changes only here, on the thread controller; a repeated value is
            // dropped and no zoomSignal is sent.
            if (transforming == tmpScalingOrMultiTouch) {
                // no change
                return;
            }

            transforming = tmpScalingOrMultiTouch;

            if (!tmpScalingOrMultiTouch) {
                // store the current view transform for this orientation
                int orientation = viewport.isPortrait() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                Landscape landscape = app.getStageHolder().sceneView.getYostage().getLandscape();
                LandscapeView view = landscape.getView();
                // Without a default transform nothing is stored and zoomSignal isn't sent.
                if (view.defaultTransform == null) {
                    return;
                }
                LandscapeInfo info = landscape.info;
                // The orientation entry gets a transform object on first use, then copies the
                // view's current transform if there is one.
                LandscapeViewInfo.OrientationInfo orientationInfo = info.getOrientationInfo(orientation);
                if (orientationInfo.transform == null) {
                    orientationInfo.transform = new LandscapeTransform();
                }
                LandscapeTransform transform = view.getTransform();
                if (transform != null) {
                    orientationInfo.transform.assign(transform);
                }
                // The landscape info and the whole collection are reapplied on the main thread.
                SystemContext.getInstance().mainThreadDispatcher.call(() -> {
                    info.invalidateAll();
                    info.apply();
                    LandscapeInfoCollection.geti().apply();
                    return null;
                });
            }
            // Sent when transforming starts as well as when it ends.
            zoomSignal.dispatch(null);
        });
        DebugLog.i("LandscapeTransforming change, b=" + scalingOrMultiTouch);
    }

    /**
     * Touch results kept on the thread controller: lastPoint is the down position on the
     * landscape, null when no touch or a hit outside the stage, and moving is the vertical lock.
     */
    private static class TouchState {
        public Point2 lastPoint;
        public boolean moving;
    }

    // Under the names the stage screen knows it by: zoomSignal fires when transforming changes.
    public final Signal onTransformingChange = zoomSignal;
    // The time swipe tutorial knows a horizontal pan by its start (a day touched) and its end.
    public final Signal onDayTouched = horizontalPanSignal;
    public final Signal onTimeSwiped = horizontalPanEndSignal;

    public void attach() {
        start();
    }

    /**
     * Same as dispose, so the handler can't be attached again afterwards.
     */
    public void detach() {
        dispose();
    }

    /**
     * Clears single-finger tracking only; multi-touch, scaling and tap flags stay as they are.
     */
    public void reset() {
        resetTouch();
    }
}
