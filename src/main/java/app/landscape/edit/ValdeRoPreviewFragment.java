/*
 * Runs one photo-editing screen in one of three modes set through setMode before the view is
 * created: a timed preview the user swipes through (mode 1), a horizon-level editor (mode 2), or a
 * pan-and-crop step (mode 3). The view setup builds a GL view and a task group holding a
 * stage-loading subtask and a bitmap subtask; the stage subtask is completed after the GL surface
 * is created, a location is selected and the stage is built, and the bitmap subtask is completed
 * by onPreviewReady. When the whole group finishes, work hops to the GL thread to attach the
 * stage, apply the horizon and hide the splash. Horizon levels pass between preview pixels,
 * full-resolution pixels (scaled by the sample size) and view pixels on the stage. The destroyed
 * flag is checked at each asynchronous hop so that late callbacks do nothing after the view is
 * torn down.
 */
package app.landscape.edit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;

import app.valdero.ValdeRoView;
import app.valdero.loader.HorizonLevelLoader;
import app.valdero.utils.AppLog;
import app.valdero.render.MaskRenderer;
import app.valdero.ui.util.ViewUtil;

import androidx.loader.app.LoaderManager;

import java.util.Map;

import kotlin.Unit;

import app.core.DebugLog;
import app.core.SystemContext;
import app.bitmap.BitmapManager;
import app.core.thread.SubTask;
import app.eventloop.ThreadController;

import rs.lib.mp.Analytics;
import rs.lib.mp.Callback;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.valdero.core.PhotoData;
import yo.valdero.ui.view.PreviewPhotoView;

public abstract class ValdeRoPreviewFragment extends BaseEditorFragment implements PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
    private View container;
    private PreviewPhotoView photoView;
    private View splashView;
    /**
     * Selects the screen behaviour; any value other than 1, 2 or 3 makes onCreateView throw.
     */
    private int mode = 1;
    /**
     * Set once initStage has attached the stage; the horizon loader and onPreviewReady only hide
     * the splash once this is true.
     */
    private boolean initialized = false;
    /**
     * Hour of day driven by swipes in mode 1; starts at -1 until the first scroll wraps it into
     * the range from 0 up to 24.
     */
    private float localHour = -1;
    private ViewGroup guideSection;
    private Bitmap previewBitmap;
    private SubTask previewLoadTask;
    private SubTask bitmapLoadTask;
    /**
     * Pixels of horizontal swipe that equal one hour, i.e. the width of the bitmap or crop
     * container divided by 24.
     */
    private float hourWidth;
    private GestureDetector gestureDetector;
    private ViewGroup cropContainer;
    private PanAndCropController cropController;
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted UI work runs there
     * rather than on the GL or stage thread.
     */
    private Handler handler = new Handler();
    private ValdeRoView glView;
    /**
     * Completes only when the preview bitmap has arrived and the stage, including its texture
     * load, is ready.
     */
    private TaskGroup loadTasks;
    /**
     * Menu chosen in onPhotoDataLoaded for mode 2; it stays 0 until then, which makes
     * onCreateOptionsMenu fall back to the empty menu.
     */
    private int menuResId;
    /**
     * True while the horizon level is still being computed by the loader, which holds back splash
     * hiding in glOnPreloadFinish.
     */
    private boolean horizonLevelLoading;
    private boolean cropAccepted;
    private boolean stageLoaded;
    private YoStage stage;
    /**
     * Makes onFinishing report code 2 instead of a plain finish.
     */
    private boolean horizonSetRequested;
    private Button actionButton;
    /**
     * Set in onDestroyView and cleared in onCreateView; checked by every asynchronous callback
     * before it touches views or the stage.
     */
    private boolean destroyed;
    private LocationManager locationManager;
    private Location location;
    private MomentModel momentModel;
    protected ValdeRoPreviewFragment(String TAG) {
        super(TAG);
    }

    /**
     * Returns the horizon in view pixels, or -1 in mode 3 so that updateHorizon does nothing. Mode
     * 1 maps the horizonLevel argument, which defaults to the bitmap height, so previewBitmap must
     * already be set.
     */
    private int computeHorizonPixel() {
        int result = -1;
        float y = 0;
        if (mode == 1) {
            // map the stored horizon level from photo to view coordinates
            pointBuffer[0] = 0;
            // Only the y coordinate matters; x is fixed at 0 before the matrix maps the point.
            pointBuffer[1] = getArguments().getInt("horizonLevel", previewBitmap.getHeight());
            Matrix matrix = photoView.getPhotoMatrix();
            matrix.mapPoints(pointBuffer);
            y = pointBuffer[1];
        }
        else if (mode == 2) {
            // The draggable thumb already sits in view coordinates, so no mapping is needed.
            y = photoView.getThumbVerticalPosition();
        }
        else {
            return result;
        }
        return (int)y;
    }

    /**
     * Runs on the GL thread once every load task is done. Modes 1 and 3 always schedule the splash
     * check; mode 2 waits until the bitmap is present and the horizon loader has finished,
     * otherwise onLoadFinished hides the splash later.
     */
    private void glOnPreloadFinish() {
        AppLog.info(this.tag, "glOnPreloadFinish");
        this.initStage();
        if ((this.mode == 1 || this.mode == 3) || this.previewBitmap != null && !this.horizonLevelLoading) {
            // Views may only be touched on the handler's thread, not on the GL thread this method
            // runs on.
            this.handler.post(() -> {
                hideProgress();
                // Without a preview outside crop mode there is nothing to show, so the editing
                // flow is ended instead of revealing the view.
                if (previewBitmap == null && mode != 3) {
                    EraserFlowListener flowListener = getFlowListener();
                    if (flowListener == null) {
                        return;
                    }
                    flowListener.onFinish();
                    return;
                }
                ViewUtil.hide(splashView);
            });
        }
    }

    /**
     * Reused scratch point for matrix mapping. Field initializers run before any method call, so
     * it is ready even though it is declared after computeHorizonPixel.
     */
    private float[] pointBuffer = new float[2];

    /**
     * Landscape changes must happen on the stage's own thread, so the work is posted there unless
     * the caller is already on it.
     */
    private void updateHorizon() {
        int horizonPixel = this.computeHorizonPixel();
        if (horizonPixel < 0) {
            return;
        }
        Landscape landscape = this.stage.getLandscape();
        if (!this.stage.getThreadController().isCurrentThread()) {
            this.stage.getThreadController().post(() -> applyLandscapeHorizon(landscape, horizonPixel));
        }
        else {
            this.applyLandscapeHorizon(landscape, horizonPixel);
        }
    }

    /**
     * A zero width means the renderer has not been sized yet; boundsListener calls this again when
     * the size changes.
     */
    private void updateStageBounds() {
        Stage stage = this.glView.renderer.stage;
        if (stage.getWidth() == 0) {
            return;
        }
        this.stage.setBounds(0, 0, stage.getWidth(), stage.getHeight());
    }

    /**
     * Runs after location selection. In mode 2 the moment is moved to sunrise so the horizon is
     * judged in morning light: the offset of sunrise within its day is added to the start of the
     * current local day, so a sunrise 6h12m after midnight sets today's moment to 6h12m.
     */
    private void createStage() {
        this.momentModel = new MomentModel(this.location, "Main moment model");
        if (this.mode == 2) {
            MomentModel momentModel = this.momentModel;
            long timeMs = momentModel.day.getSunRiseSetTime().getRiseMillis() - DateUtil.startOfDayFor(momentModel.day.getSunRiseSetTime().getRiseMillis());
            long startOfDay = DateUtil.startOfDayFor(momentModel.moment.getCurrentLocalTime());
            momentModel.moment.setLocalTime(startOfDay + timeMs);
            momentModel.moment.update();
        }
        this.stage = new YoStage(this.momentModel, this.glView.renderer, null);
        // The texture load is added to the running group, so the group cannot finish until the
        // textures are loaded as well.
        TaskGroup stageLoadTask = this.stage.getTextureController().requestLoadTask();
        this.loadTasks.add(stageLoadTask);
        // Completing the preview subtask is posted to the main thread, after the stage task has
        // already joined the group.
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            previewLoadTask.done();
            return null;
        });
    }

    /**
     * Setting cropAccepted before finishing makes onFinishing report a normal finish even when no
     * crop selection exists.
     */
    private void acceptCrop() {
        if (this.cropController != null) {
            this.cropController.storeOrientationParams();
        }
        this.cropAccepted = true;
        this.finishEditing(true);
    }

    /**
     * Mode 2 moves to destination 2 and mode 3 stores the crop first and then moves to destination
     * 1; in mode 1 nothing happens.
     */
    private void goForward() {
        int i = this.mode;
        if (i == 2) {
            this.getNavigator().navigateTo(2);
        } else if (i == 3) {
            this.cropController.storeOrientationParams();
            this.getNavigator().navigateTo(1);
        }
    }

    /**
     * Writes the photo view's level back at full resolution: with sampleSize 4 a level of 250.5
     * preview pixels becomes 1002, and the int cast drops any fraction.
     */
    private void applyHorizonLevel() {
        if (this.getPhotoData() == null) {
            return;
        }
        PhotoData photoData = this.getPhotoData();
        LandscapeInfo landscapeInfo = photoData.landscapeInfo;
        LandscapeManifest manifest = landscapeInfo.getManifest();
        LandscapeViewManifest defaultView = manifest.getDefaultView();
        int horizonLevel = (int)(photoData.sampleSize * this.photoView.getHorizonLevel());
        defaultView.setHorizonLevel(horizonLevel);
        landscapeInfo.invalidateAll();
        landscapeInfo.apply();
    }

    private void showSwipeHint() {
        this.handler.post(() -> showHint(guideSection, LocaleManager.getString("Swipe the screen to see weather changes over time")));
    }

    /**
     * Called on the GL thread from glOnPreloadFinish. A stub landscape is set before the horizon
     * is applied, and bounds are set after the stage joins the renderer so they match its current
     * size.
     */
    private void initStage() {
        this.initialized = true;
        Stage rendererStage = this.glView.renderer.stage;
        YoStage stage = this.stage;
        stage.init();
        stage.setStubLandscape();
        this.updateHorizon();
        rendererStage.addChild(stage);
        this.updateStageBounds();
        // Keeps the stage bounds in step with later renderer resizes.
        rendererStage.getOnSizeChanged().add(this.boundsListener);
        stageLoaded = true;
        if (this.mode == 1) {
            this.showSwipeHint();
        }
    }

    private void layoutGuideSection() {
        RectF photoRect = this.photoView.getPhotoRect();
        // Measure specs of 0 are unspecified in both directions, so the guide reports its natural
        // height.
        this.guideSection.measure(0, 0);
        float measuredHeight = (float)this.guideSection.getMeasuredHeight();
        // The guide sits above the photo with two margins of gap when it fits, otherwise it is
        // pinned to the top. For example, a photo top of 300, a guide height of 120 and a margin
        // of 16 give y = 148.
        if (measuredHeight < photoRect.top) {
            int margin = this.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            this.guideSection.setY(photoRect.top - measuredHeight - (float)(margin * 2));
        } else {
            this.guideSection.setY(0);
        }
    }

    /**
     * Uses the height measured in layoutGuideSection, so that must run first; the value passed is
     * the guide's bottom edge plus one margin.
     */
    private void updateHorizonThreshold() {
        int hintHeight = this.guideSection.getMeasuredHeight();
        int margin = this.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        photoView.setMaxHorizonThreshold((int)(guideSection.getY() + margin + hintHeight));
    }

    /**
     * Horizon changes that arrive before initStage are only logged; finishListener calls this
     * again after the stage is attached.
     */
    private void updateSkyHorizon() {
        if (stageLoaded) {
            this.updateHorizon();
            return;
        }
        AppLog.info(this.tag, "updateSkyHorizon: stage NOT loaded yet");
    }

    @Override
    public boolean wantsSkyView() {
        // Without photo data the sky view is assumed to be wanted.
        if (this.getPhotoData() != null) {
            return this.getPhotoData().landscapeInfo.getManifest().getDefaultView().wantSky();
        }
        return true;
    }

    @Override
    protected boolean useBaseViewport() {
        if (mode == 2 || mode == 3) {
            return super.useBaseViewport();
        }
        return isPreviewEnabled();
    }

    @Override
    public boolean handleBack() {
        if (super.handleBack())
            return true;

        PhotoData photoData = getPhotoData();

        if (mode == 3) {
            if (hasCropChanges()) {
                cropController.storeOrientationParams();
                if (isCropReady()) {
                    finishEditing(true);
                    return true;
                }
            }

            if (photoData != null && getPhotoData().hasSourcePhoto()) {
                LandscapeInfo landscapeInfo = photoData.landscapeInfo;
                LandscapeManifest manifest = landscapeInfo.getManifest();
                LandscapeViewManifest defaultView = manifest.getDefaultView();
                defaultView.setWantSky(true);
                manifest.setName("");
            }
        } else {
            if (photoData != null && !getPhotoData().hasSourcePhoto()) {
                if (photoView.isHorizonLevelChanged()) {
                    if (hasCropChanges()) {
                        horizonSetRequested = true;
                        finishEditing(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == 3) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is always rebuilt from scratch; onPhotoDataLoaded calls invalidateOptionsMenu
        // so the mode 2 choice shows up.
        menu.clear();
        if (mode == 2 && menuResId > 0) {
            inflater.inflate(menuResId, menu);
            return;
        }
        if (mode == 3) {
            int menuResId = cropController.getMenuId();
            if (menuResId > 0) {
                inflater.inflate(menuResId, menu);
                return;
            }
            // With no controller menu the cleared menu is left empty.
            return;
        }
        inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.preview_layout, container, false);
        this.destroyed = false;
        initViews(contentView);
        if (mode == 2) {
            if (getSettings().analyticsEnabled) {
                Analytics.logEvent("dse_horizon_level", (Map) null);
            }
            guideSection = contentView.findViewById(R.id.guide_section);
        }
        else if (mode == 1) {
            if (this.getSettings().analyticsEnabled) {
                Analytics.logEvent("dse_preview", (Map) null);
            }
            this.guideSection = contentView.findViewById(R.id.preview_guide_section);
        }
        else if (mode == 3) {
            if (this.getSettings().analyticsEnabled) {
                Analytics.logEvent("dse_crop", (Map) null);
            }
            this.cropContainer = contentView.findViewById(R.id.crop_view_container);
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true);
            this.cropController = new PanAndCropController(this);
            this.cropController.setLeftRotateShown(false);
            this.cropController.bindViews(this.cropContainer);
            this.guideSection = contentView.findViewById(R.id.preview_guide_section);
            this.actionButton = (Button)this.cropContainer.findViewById(R.id.button);
            // With no source photo or no sky wanted, the crop is the last step and is accepted;
            // otherwise the flow moves to the next screen.
            this.actionButton.setOnClickListener(v -> {
                if (getPhotoData() == null)
                    return;

                PhotoData photoData = getPhotoData();
                LandscapeInfo landscapeInfo = photoData.landscapeInfo;
                LandscapeManifest manifest = landscapeInfo.getManifest();
                LandscapeViewManifest defaultView = manifest.getDefaultView();
                if (!getPhotoData().hasSourcePhoto() || !defaultView.wantSky()) {
                    this.acceptCrop();
                }
                else {
                    this.goForward();
                }
            });
        }
        else {
            throw new IllegalArgumentException("Unexpected mode " + mode);
        }
        updateToolbar();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (this.cropController != null) {
            this.cropController.detachCropView();
        }
        if (this.glView == null) {
            return;
        }
        ((ViewGroup)this.glView.getParent()).removeView(this.glView);
        ThreadController threadController = this.glView.renderer.getThreadController();
        if (threadController != null) {
            threadController.markDisposed(true);
        }
        if (this.stage != null) {
            if (this.initialized) {
                this.stage.onResize.remove(this.boundsListener);
            }
            this.stage.dispose();
            this.stage = null;
        }
        if (this.momentModel != null) {
            this.momentModel.dispose();
            this.momentModel = null;
        }
        if (this.location != null) {
            this.location.dispose();
            this.location = null;
        }
        this.glView.release();
        this.glView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.forward) {
            this.goForward();
        }
        else if (item.getItemId() == R.id.accept) {
            this.acceptCrop();
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Android Q and later this asks the insets listener set in initViews to run again, so
        // the gesture insets are delivered afresh.
        if (this.photoView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.photoView.requestApplyInsets();
        }
    }

    @Override
    public void onStop() {
        // The horizon chosen in mode 2 is written into the manifest whenever the screen leaves
        // view.
        if (this.mode == 2 && this.getPhotoData() != null) {
            this.applyHorizonLevel();
            LandscapeViewManifest manifest = this.getPhotoData().landscapeInfo.getManifest().getDefaultView();
            AppLog.info(this.tag, "onStop: level=%d", new Object[]{manifest.getHorizonLevel()});
        }
        super.onStop();
    }

    @Override
    public boolean isCropReady() {
        if (this.mode == 3) {
            return this.cropController.hasOrientationChanged();
        }
        return super.isCropReady();
    }

    /**
     * Mode 3 reports finish code 1 when there is neither a crop selection nor an accepted crop; a
     * requested horizon reports code 2.
     */
    @Override
    protected void onFinishing() {
        if (this.mode == 3) {
            if (hasCropSelection() || this.cropAccepted) {
                this.getFlowListener().onFinish();
            }
            else {
                this.getFlowListener().finishWithCode(1);
            }
        }
        else if (this.horizonSetRequested) {
            this.getFlowListener().finishWithCode(2);
        }
        else {
            this.getFlowListener().onFinish();
        }
        super.onFinishing();
    }

    /**
     * The preview bitmap is recycled and nulled so that onPreviewReady will not recycle it a
     * second time.
     */
    @Override
    public void releaseResources() {
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (this.photoView != null) {
            this.photoView.clearPhoto();
        }
        if (this.cropController != null) {
            this.cropController.pauseCropping();
            this.cropController = null;
        }
    }

    /**
     * Fires when the GL surface exists. It creates the location, selects a fixed location id on
     * the main thread, and builds the stage in the selection callback, checking destroyed at each
     * hop.
     */
    private Listener<Event> surfaceCreatedListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            AppLog.info(tag, "onEvent: onSurfaceCreated");
            if (destroyed) {
                return;
            }
            location = new Location(locationManager, "valdeRoPreview");
            SystemContext.getInstance().mainThreadDispatcher.post((kotlin.jvm.functions.Function0<Unit>)(() -> {
                if (destroyed) {
                    return null;
                }
                location.select("2640729", new Callback() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        createStage();
                    }
                });
                return null;
            }));
        }
    };

    /**
     * Builds the GL view and the load-task group. bitmapLoadTask starts at once and stays open
     * until onPreviewReady; previewLoadTask is completed after createStage. The group's finish
     * callback is set before it starts so the finish cannot be missed.
     */
    private void initViews(View container) {
        this.stageLoaded = false;
        this.splashView = container.findViewById(R.id.splash);
        AppLog.info(this.tag, "init: mode=%d", mode);
        Context context = this.getContext().getApplicationContext();
        // Shared singletons are created lazily here, so the screen works even if nothing else has
        // set them up.
        if (SystemContext.getInstance() == null) {
            SystemContext.init(context);
        }
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }
        TaskGroup loadTasks = new TaskGroup();
        locationManager = YoHost.getInstance().getModel().getLocationManager();
        glView = new ValdeRoView(context);
        glView.eventDispatcher.addListener(surfaceCreatedListener);
        ViewGroup mainContent = container.findViewById(R.id.main_content);
        if (this.mode == 3) {
            int margin = (int)TypedValue.applyDimension(5, 5, container.getContext().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mainContent.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            params.topMargin = margin;
            // Leaves room below the GL view for the action button plus a margin on each side of
            // it.
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) + getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
            mainContent.setLayoutParams(params);
        }
        if (mainContent != null) {
            mainContent.addView(this.glView);
        }
        SubTask loadTask = new SubTask();
        loadTasks.add(previewLoadTask = loadTask);
        this.container = container.findViewById(R.id.container);
        this.photoView = (PreviewPhotoView)container.findViewById(R.id.preview_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets gestureInsets = insets.getSystemGestureInsets();
                    if (photoView != null) {
                        photoView.setInsets(gestureInsets);
                    }
                    // Gesture insets go to the photo view, and the system window insets are
                    // consumed so they are not passed on down the view tree.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }


        SubTask bitmapLoadTask = new SubTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        loadTasks.add(this.bitmapLoadTask = bitmapLoadTask);
        bitmapLoadTask.start();
        // A bitmap handed in through setPreviewBitmap before the view was created is shown right
        // away.
        if (mode == 1 && this.previewBitmap != null)
            onPreviewReady(this.previewBitmap);

        if (mode == 1) {
            gestureDetector = new GestureDetector(context, gestureListener);
            this.container.setOnTouchListener(touchListener);

            ViewGroup cardView = container.findViewById(R.id.card_view);
            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)layoutParams;
                // Drops only the bottom margin, so the card reaches the bottom edge in preview
                // mode.
                marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 0);
                cardView.setLayoutParams(marginParams);
            }
        }

        this.loadTasks = loadTasks;


        this.loadTasks.onFinishCallback = finishListener;
        this.loadTasks.start();
        this.actionButton = (Button)container.findViewById(R.id.button);
        // Only the horizon editor shows this button here; mode 3 uses the crop frame's own button.
        this.actionButton.setVisibility(this.mode == 2 ? View.VISIBLE : View.GONE);
        this.actionButton.setOnClickListener(v -> {
            if (getPhotoData() == null) {
                return;
            }
            PhotoData photoData = getPhotoData();
            LandscapeInfo landscapeInfo = photoData.landscapeInfo;
            LandscapeManifest manifest = landscapeInfo.getManifest();
            LandscapeViewManifest defaultView = manifest.getDefaultView();
            if (!getPhotoData().hasSourcePhoto() || !defaultView.wantSky()) {
                acceptCrop();
            }
            else {
                goForward();
            }
        });
    }

    @Override
    public void onResized() {
        updateSkyHorizon();
        layoutGuideSection();
        updateHorizonThreshold();
    }

    @Override
    protected String getTitle() {
        if (mode == 2) {
            return LocaleManager.getString("Horizon Level");
        }
        if (mode == 3) {
            return LocaleManager.getString("Pan and Crop");
        }
        return LocaleManager.getString("Preview");
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        AppLog.info(this.tag, "onPhotoDataLoaded");
        if (mode == 2 && photoData != null) {
            Bitmap previewBitmap = MaskRenderer.maskLandscape(photoData.landscapeInfo, photoData.resultBitmap, photoData.previewBitmap);

            this.onPreviewReady(previewBitmap);
            this.showHint(this.guideSection, LocaleManager.getString("Set horizon level"));
            this.layoutGuideSection();
            this.updateHorizonThreshold();
            LandscapeViewManifest landscapeViewManifest = this.getPhotoData().landscapeInfo.getManifest().getDefaultView();
            boolean lastToApply;
            if ((!this.getPhotoData().hasSourcePhoto() || !landscapeViewManifest.wantSky())) {
                lastToApply = true;
            }
            else {
                lastToApply = false;
            }
            if (lastToApply) {
                this.actionButton.setText(LocaleManager.getDoneLabel());
                this.menuResId = R.menu.sky_eraser_accept;
            }
            else {
                this.actionButton.setText(LocaleManager.getString("Next"));
                this.menuResId = R.menu.sky_eraser_forward;
            }
        }
        else if (mode == 1 && this.isPreviewEnabled()) {
            // Only the first arrival is used; a preview already on screen is kept.
            if (this.previewBitmap == null && photoData.resultBitmap != null && photoData.previewBitmap != null) {
                Bitmap maskedBitmap = MaskRenderer.maskLandscape(photoData.landscapeInfo, photoData.resultBitmap, photoData.previewBitmap);
                this.onPreviewReady(maskedBitmap);
            }
        }
        else if (this.mode == 3 && photoData != null) {
            // True here means the crop view still needs to be set up: no preview yet and both
            // bitmaps present, or sky not wanted while a result bitmap exists.
            boolean invalid = this.previewBitmap == null && photoData.resultBitmap != null && photoData.previewBitmap != null;
            LandscapeInfo info = photoData.landscapeInfo;
            LandscapeManifest manifest = info.getManifest();
            LandscapeViewManifest defaultView = manifest.getDefaultView();
            boolean wantSky = defaultView.wantSky();

            if (wantSky == false && photoData.resultBitmap != null) {
                invalid = true;
            }

            // Nothing to set up, so only the menu is refreshed.
            if (!invalid) {
                getActivity().invalidateOptionsMenu();
                return;
            }

            CoreUtils.assertNotNull(this.glView, "myGlView null");
            GLSurfaceView glView = this.glView;
            if (glView == null) {
                DebugLog.reportError(String.format("myGlView null. mode=%s, destroyed=%b", mode, destroyed));
                return;
            }
            glView.setVisibility(wantSky ? View.VISIBLE : View.INVISIBLE);
            // In crop mode swipes are measured against the crop container width rather than the
            // bitmap width.
            this.hourWidth = cropContainer.getWidth() / 24f;
            // Passing null completes the bitmap subtask without replacing the photo, so the load
            // group can finish.
            this.onPreviewReady(null);
            Bitmap maskedBitmap = MaskRenderer.maskLandscape(info, photoData.resultBitmap, photoData.previewBitmap);
            this.cropController.onPhotoLoaded(photoData, maskedBitmap);
            this.cropController.setSkyColorBackground(true);
            // With no sky wanted or no source photo there is no later step, so the crop starts out
            // accepted.
            boolean accepted = !wantSky || !photoData.hasSourcePhoto();
            this.cropController.setAccepted(accepted);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onHorizonLevelChanged(float value) {
        applyHorizonLevel();
        updateSkyHorizon();
    }

    /**
     * Swaps in a new preview and always completes the bitmap subtask. The old bitmap is recycled
     * only after the view has the new one, and never when the same bitmap is passed again.
     */
    public void onPreviewReady(Bitmap bitmap) {
        AppLog.info(this.tag, "onPreviewReady");
        Bitmap prevBitmap = null;
        if (this.previewBitmap != null && this.previewBitmap != bitmap) {
            prevBitmap = this.previewBitmap;
        }
        if (bitmap != null) {
            this.previewBitmap = bitmap;
            photoView.setPhoto(bitmap);
        }
        if (previewBitmap != null) {
            // Each hour spans one 24th of the width, so a 1200 px wide bitmap gives 50 px per hour
            // of swipe.
            hourWidth = previewBitmap.getWidth() / 24f;
        }
        this.bitmapLoadTask.done();
        if (prevBitmap != null) {
            prevBitmap.recycle();
        }

        if (mode == 2) {
            photoView.setHorizonLevelListener(this);
            PhotoData data = this.getPhotoData();
            LandscapeInfo landscapeInfo = data.landscapeInfo;
            LandscapeManifest manifest = landscapeInfo.getManifest();
            LandscapeViewManifest view = manifest.getDefaultView();
            boolean isHorizonLevelSet = view.isHorizonLevelSet();
            // Stored levels are at full resolution: 2000 with sampleSize 4 becomes 500 preview
            // pixels.
            float horizonLevel = view.getHorizonLevel() / (float)data.sampleSize;
            if (!isHorizonLevelSet) {
                // Without a stored level the thumb starts at half the result height (integer
                // division, 1001 gives 500) and is marked changed, while the loader below works
                // out a level.
                horizonLevel = data.resultBitmap.getHeight() / 2;
                photoView.setHorizonLevelChanged(true);
            }
            this.photoView.setHorizonLevel(horizonLevel);
            this.photoView.setResizeListener(this);
            if (!isHorizonLevelSet) {
                this.horizonLevelLoading = true;
                this.getLoaderManager().initLoader(10, null, new LoaderManager.LoaderCallbacks<Object>() {

                    @Override
                    public androidx.loader.content.Loader<Object> onCreateLoader(int id, Bundle bundle) {
                        prepareLoader();
                        HorizonLevelLoader loader = new HorizonLevelLoader(getActivity());
                        loader.setPhotoData(getPhotoData());
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object data) {
                        AppLog.debug(tag, "onLoadFinished: ");
                        PhotoData photoData = getPhotoData();
                        LandscapeInfo info = photoData.landscapeInfo;
                        LandscapeManifest manifest = info.getManifest();
                        LandscapeViewManifest view = manifest.getDefaultView();
                        // Reads the level now held in the manifest and converts it back to preview
                        // pixels.
                        photoView.setHorizonLevel(view.getHorizonLevel() / (float)photoData.sampleSize);
                        updateSkyHorizon();
                        getLoaderManager().destroyLoader(loader.getId());
                        horizonLevelLoading = false;
                        // The splash is hidden here only if the stage is attached; otherwise
                        // glOnPreloadFinish hides it once loading is done.
                        if (initialized) {
                            hideProgress();
                            ViewUtil.hide(splashView);
                        }
                    }

                    @Override
                    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {

                    }
                });
            }
            if (this.initialized) {
                hideProgress();
                ViewUtil.hide(splashView);
            }
        }
    }

    /**
     * Runs on the stage thread. The horizon is in view pixels, and both the info and the landscape
     * are applied so the change is drawn.
     */
    private void applyLandscapeHorizon(Landscape landscape, int horizon) {
        LandscapeInfo landscapeInfo = landscape.info;
        LandscapeManifest landscapeManifest = landscapeInfo.getManifest();
        LandscapeViewManifest landscapeViewManifest = landscapeManifest.getDefaultView();
        landscapeViewManifest.setHorizonLevel(horizon);
        landscapeInfo.invalidateAll();
        landscapeInfo.apply();
        landscape.apply();
    }
    /**
     * Runs when every load task is done; stage setup must happen on the GL thread, so the work is
     * posted there unless the view has been destroyed.
     */
    private Task2.FinishCallback finishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent taskEvent) {
            if (destroyed) {
                return;
            }
            glView.renderer.getThreadController().post(() -> {
                glOnPreloadFinish();
                updateSkyHorizon();
            });
        }
    };

    private Listener<Event> boundsListener = (Listener<Event>) (event) -> updateStageBounds();

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed for the detector to report the later scroll events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideSwipeHint();
            // distanceX is the old position minus the new one, so dragging right adds time: with
            // 50 px per hour, a distanceX of -75 adds 1.5 hours.
            float hour = -distanceX / hourWidth;
            // keep the hour within [0, 24)
            localHour = (((localHour + hour) % 24f) + 24f) % 24f;
            // The moment and light are updated on the stage thread; the resulting ambient colour
            // then tints the photo on the UI thread by multiplying its channels, with nothing
            // added.
            stage.getThreadController().post(() -> {
                MomentModel momentModel = stage.getStageModel().momentModel;
                stage.getStageModel().moment.setLocalRealHour(localHour);
                momentModel.apply();
                stage.getStageModel().apply();
                final int lightingColor = stage.getStageModel().light.getAmbientLightColor();
                Activity activity = getActivity();
                // The fragment may have left its activity by the time the stage thread runs this.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        LightingColorFilter colorFilter = new LightingColorFilter(lightingColor, 0);
                        photoView.setColorFilter(colorFilter);
                    });
                }

            });
            return true;
        }
    };

    /**
     * Must be called before the view is created for the bitmap to be shown immediately in mode 1.
     */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    /**
     * Must be called before onCreateView; the value is read there and in most callbacks.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
