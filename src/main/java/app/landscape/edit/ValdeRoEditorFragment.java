/*
 * Runs the sky-eraser editing screen around a DrawingView: the user taps the sky to make a yellow
 * color-kill selection, erases with the red pen and recovers with the blue one. Scenes 1, 2 and 3
 * each rebuild the bottom bar through showScene, which inflates a layout, wires the buttons and
 * installs a BottomBarButtonListener subclass. onPhotoDataLoaded loads the bitmaps into the view
 * and opens scene 2, and the color-kill callback moves to scene 3 once a selection is made.
 * Leaving through next, accept, properties or view destruction runs clearEditing before storeMask,
 * so any pending color kill is committed before the mask and photo are written back into the
 * shared PhotoData. yellowAreaSelected and redMarkerDrawn gate proceedToNext and are carried
 * across recreation in the saved-instance bundle.
 */
package app.landscape.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.core.Analytics2;
import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;

import app.valdero.utils.AppLog;
import app.valdero.utils.DebugUtils;
import app.ui2.EditorLauncher;
import app.util.DensityUtils;

import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;
import yo.valdero.core.PhotoData;
import yo.valdero.ui.view.BottomBarButton;

public class ValdeRoEditorFragment extends BaseEditorFragment implements DrawingView.OnEditEventListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    /**
     * Used only by DialogButtonListener to log unexpected button ids.
     */
    private final static String TAG = ValdeRoEditorFragment.class.getCanonicalName();
    /**
     * Set in onCreateView and nulled in recycle; only onDestroyView, storeMask and
     * onPhotoDataLoaded check it for null, so every other path assumes a live view.
     */
    private DrawingView drawingView;
    /**
     * Container whose children are thrown away and re-inflated on every scene switch, so button
     * lookups only reach the current bar.
     */
    private ViewGroup bottomBarLayout;
    /**
     * Rebuilt by inflateBottomBar for each new bar, which also discards the previous selection
     * bookkeeping.
     */
    private BottomBarViews bottomBarViews;
    /**
     * True once a color-kill selection exists or the loaded photo already carries a mask;
     * proceedToNext refuses to advance until it is set.
     */
    private boolean yellowAreaSelected;
    /**
     * True once any red path of positive length is drawn in scene 3; it is the second gate in
     * proceedToNext.
     */
    private boolean redMarkerDrawn;
    /**
     * Target view for every hint and toast shown by this fragment.
     */
    private ViewGroup toastSection;
    /**
     * One instance serves both buttons of the discard dialog and tells them apart by button id.
     */
    private final DialogButtonListener dialogListener;
    /** Click listener for most of the buttons on the bottom bar */
    private BottomBarButtonListener currentClickListener;
    /** Button that leads to the next step or finishes editing. */
    private Button nextButton;
    /** Default click listener */
    private View.OnClickListener defaultClickListener = (v) -> {
        /* pass */
    };
    /**
     * Handles undo and preview, which act at once and, unlike BottomBarButtonListener, never
     * change which bar button is selected.
     */
    private View.OnClickListener bottomButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click that arrives while a pen stroke is still open is dropped, so undo or preview
            // cannot run mid-stroke.
            if (drawingView.hasPenPath()) {
                AppLog.logError("EditorFragment", "bottom button click canceled");
                return;
            }
            /* Check for undo and preview. */
            int viewId = v.getId();
            if (viewId == R.id.undoButton) {
                drawingView.undo();

            } else if (viewId == R.id.previewButton) {
                // The preview gets the photo as rotated by the drawing view, not the raw bitmap.
                EditorLauncher.openPreviewBitmap(getFragmentManager(), 1, drawingView.getRotatedPhoto());
            }
        }
    };

    /**
     * -1 means no menu; onCreateOptionsMenu inflates nothing until updateMenuForScene picks a
     * resource.
     */
    private int menuResId = -1;
    /** Id of current scene (main, yellow mode, ...). See {@link SceneChangeListener} */
    private int sceneId = -1;
    /**
     * Attached by setupColorKillCallback and detached by clearEditing, so these events only arrive
     * between those two calls.
     */
    private DrawingView.ColorKillerUiCallback colorKillCallback = new DrawingView.ColorKillerUiCallback() {
        @Override
        public void onColorKillCancelled() {
            AppLog.logInfo("EditorFragment", "onColorKillFinished");
            hideProgressView();
        }

        @Override
        public void onColorKillSelected() {
            AppLog.logInfo("EditorFragment", "onSelectAreaModeEnabled");
            // Marking the photo modified keeps showYellowMarkerBar from disabling the bar on a
            // later visit, and the move to scene 3 shows the results bar.
            yellowAreaSelected = true;
            getPhotoData().setModified(true);
            showEraseHint();
            showSceneById(3);
        }

        @Override
        public void onPathDrawn() {
            // Strokes only count toward the red-marker gate and the praise toast while the results
            // scene is showing.
            if (sceneId != 3) {
                return;
            }
            int penPathLength = drawingView.getColorKillRedPathLength();
            // 15 mm converted to pixels through the display's xdpi; at 320 xdpi that is 15 × 320 /
            // 25.4 ≈ 188.98, truncated to 188 px by the cast.
            int minLength = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15.0f, getContext().getResources().getDisplayMetrics());
            // Any positive length satisfies the gate, even a stroke too short for the toast.
            if (penPathLength > 0) {
                redMarkerDrawn = true;
            }
            
            // Strictly longer than the threshold; a 188 px path against a 188 px minimum gets no
            // toast.
            if (penPathLength > minLength) {
                showGoodJobToast();
            }
        }

        @Override
        public void onColorKillStarted() {
            AppLog.logInfo("EditorFragment", "onColorKillStarted");
            showProgressView();
        }

        @Override
        public void onUndoStarted() {
            showProgress();
        }

        @Override
        public void onUndoFinished() {
            hideProgress();
        }

        @Override
        public void onUndoEmpty() {
            // Timed hint lasting 2000 ms, shown when undo has nothing left.
            showHintFor(toastSection, LocaleManager.getString("\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u0434\u043e\u043d\u0435\u043d\u0438\u0439 \u043f\u0443\u0441\u0442."), TimeUnit.SECONDS.toMillis(2));
        }

        @Override
        public void onPathRejected() {
            // Uses showHint without a duration, unlike the timed hints for empty undo and good
            // job.
            showHint(toastSection, LocaleManager.getString("First select this area with Yellow marker, then erase with Red one"));
        }
    };

    public ValdeRoEditorFragment() {
        // The tag string is passed to the base class.
        super("EditorFragment");
        new WeakReference<>(null);
        // The listener keeps this fragment so the positive button can reach its fragment manager.
        this.dialogListener = new DialogButtonListener(this);
    }


    @Override
    protected String getTitle() {
        return LocaleManager.getString("Erase the sky");
    }

    @Override
    public boolean handleBack() {
        // The base class gets the first chance to consume back.
        if (super.handleBack()) {
            return true;
        }
        // With undo records present, back is consumed and the discard dialog decides; its positive
        // button resets changes and pops the back stack.
        if (drawingView.hasUndoRecords()) {
            dispatchPhotoDataLoaded();
            return true;
        }
        // With nothing to undo, changes are reset and false lets normal back handling continue,
        // after notifying the finish listener when configured to.
        drawingView.resetChanges();
        if (isFinishOnExit()){
            getNavigationListener().onFinish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the next/done button is routed here; other views use their own listeners.
        if (v.getId() == R.id.button) {
            PhotoData data = getPhotoData();
            if (data == null) {
                return;
            }
            // A photo with a source photo goes through the validated step flow; otherwise the edit
            // is saved directly.
            if (data.hasSourcePhoto()) {
                proceedToNext();
            }
            else {
                finishEditing();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated while menuResId is still -1.
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
            localizeMenuTitles(menu);
            showOpenMenuItem(menu);
        }
    }

    private void localizeMenuTitles(Menu menu) {
        for(int i =0; i<menu.size();i++){
            MenuItem menuItem = menu.getItem(i);
            // Each title from the menu resource is used as a key for the localized string.
            String name = menuItem.getTitle().toString();
            menuItem.setTitle(LocaleManager.getString(name));
        }
    }

    private void showOpenMenuItem(Menu menu) {
        // Only sample app builds make the open item visible; elsewhere it keeps its inflated
        // visibility.
        if (!DebugUtils.isSampleApp(getActivity())){
            return;
        }

        for(int i =0; i<menu.size();i++){
            MenuItem menuItem = menu.getItem(i);
            if(menuItem.getItemId() == R.id.open){
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    protected void finishLandscapeUpdate() {
        PhotoData data = getPhotoData();
        // Without a source photo the listener is told to show scene 3 before the base update
        // completes.
        if (!data.hasSourcePhoto()) {
            SceneChangeListener stepListener = getListener();
            stepListener.onSceneSelected(3);
        }
        super.finishLandscapeUpdate();
    }

    @Override
    public boolean shouldShowStatusBar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastSection = view.findViewById(R.id.toast_section);

        // Each flag falls back to its current value if the key is missing from the bundle.
        if (savedInstanceState != null) {
            yellowAreaSelected = savedInstanceState.getBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
        }
        // The listener only logs visibility changes.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        DrawingView drawingView = (DrawingView) view.findViewById(R.id.drawing);
        this.drawingView = drawingView;
        drawingView.setContext(getActivity());
        // The red pen is the starting brush.
        drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
        bottomBarLayout = (ViewGroup)view.findViewById(R.id.sky_eraser_bottom_bar);
        // The color-kill callback must be attached before any selection event can be delivered.
        setupColorKillCallback();
        // Both specs are 0, which MeasureSpec reads as UNSPECIFIED with size 0, so the bar
        // measures at its natural size.
        bottomBarLayout.measure(0, 0);

        nextButton = (Button)view.findViewById(R.id.button);
        // The next/done button is handled by this fragment's onClick.
        nextButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Only a view holding a result mask is persisted; clearEditing runs first so a pending
        // color kill is committed into it.
        if (drawingView != null && drawingView.getResultMask() != null) {
            clearEditing();
            storeMask();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forward runs the same validation as the next button.
        if (item.getItemId() == R.id.forward) {
            proceedToNext();
            return true;
        }
        if (item.getItemId() == R.id.accept) {
            // Accept commits pending edits before finishEditing stores and saves.
            clearEditing();
            finishEditing();
            return true;
        }
        if (item.getItemId() == R.id.properties) {
            // The mask is stored before the preview opens so it shows the current edits.
            clearEditing();
            storeMask();
            EditorLauncher.openEditorPreview(getFragmentManager(), true);
            return true;
        }
        
        // Pops to the first fragment, then restarts the activity with action_open_any;
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an instance already on top instead of
        // creating another.
        if(item.getItemId() == R.id.open){
            clearEditing();
            Activity activity = getActivity();
            EditorLauncher.popToFirstFragment(getActivity().getSupportFragmentManager());
            Intent intent = new Intent(activity, ValdeRoActivity.class);
            intent.setAction("action_open_any");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            
            return true;
        }
        
        // Any other item still commits pending edits before the base class handles it.
        clearEditing();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        PhotoData data = getPhotoData();
        // Touch stays off until a photo has been loaded into the view.
        if (data == null || !drawingView.isPhotoLoaded()) {
            /* No touch in the initial empty state. */
            return;
        }
        drawingView.setTouchEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreateView.
        outState.putBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
        outState.putBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        AppLog.logInfo("EditorFragment","onSystemUiVisibilityChange");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An analytics event is sent only when the activity was entered from discovery.
        if (getValdeRoActivity().fromDiscovery) {
            Analytics2.trackEvent("dse_editor", (Map) null);
        }
    }

    @Override
    public void recycle() {
        AppLog.logInfo("EditorFragment", "recycle");
        // After this, the drawing view is gone and only null-checked paths are usable.
        drawingView.recycle();
        drawingView = null;
        // reset the scene
        sceneId = -1;
    }

    private void proceedToNext() {
        String errorMessage = null;
        // Checks run in order, so with neither done only the tap-sky message appears.
        if (!yellowAreaSelected) {
            errorMessage = LocaleManager.getString("Tap the sky to select a portion of it");
        }
        else if (!redMarkerDrawn) {
            errorMessage = LocaleManager.getString("Erase the sky - draw with Red marker over Yellow areas");
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setMessage(errorMessage);
            adb.setCancelable(false);
            // OK only dismisses; the user stays on the current step.
            adb.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });
            adb.show();
            return;
        }

        // Once both gates pass, edits are committed and stored before the listener moves to scene
        // 3.
        clearEditing();
        storeMask();
        getListener().onSceneSelected(3);
    }

    private void finishEditing() {
        // Touch is turned off before saving so no new stroke changes the mask being stored.
        drawingView.setTouchEnabled(false);
        clearEditing();
        storeMask();
        startSave(true);
    }

    private void updateMenuForScene(PhotoData data) {
        // Scenes 2 and 3 share the yellow-marker menu; otherwise the menu depends on whether a
        // source photo exists.
        if (sceneId == 2 || sceneId == 3) {
            menuResId = R.menu.sky_eraser_yellow_marker_menu;
        }
        else if (data.hasSourcePhoto()) {
            menuResId = R.menu.sky_eraser_forward;
        }
        else {
            menuResId = R.menu.sky_eraser_main_menu;
        }
        // Invalidating makes onCreateOptionsMenu run again with the new resource.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        // The menu is updated before the null check, so it changes even when the view has been
        // recycled.
        updateMenuForScene(photoData);

        // A 5 dp inset, converted to pixels, is applied equally to all four sides.
        int insetPixels = DensityUtils.dpToPx(getContext(), 5);
        if (drawingView == null) {
            return;
        }
        drawingView.setInsets(insetPixels, insetPixels, insetPixels, insetPixels);
        // Rotation comes from the landscape manifest's default view.
        drawingView.setPhotoRotation(photoData.landscapeInfo.getManifest().getDefaultView().getRotation());
        drawingView.setPhoto(photoData.resultBitmap, photoData.previewBitmap);
        photoData.recyclePreview();
        drawingView.setTouchEnabled(true);
        // If the current scene is already 2, showScene returns without rebuilding the bar.
        showSceneById(2);
        if (photoData.hasSourcePhoto()) {
            nextButton.setText(LocaleManager.getString("Next"));
            // A source photo that arrives with a preview mask counts as both steps done, so next
            // is allowed at once.
            if (photoData.previewBitmap != null) {
                yellowAreaSelected = true;
                redMarkerDrawn = true;
            }
        }
        else {
            nextButton.setText(LocaleManager.getDoneLabel());
        }
        nextButton.setVisibility(View.VISIBLE);
        // If a preview fragment is on top, it receives the newly loaded photo.
        restorePreview();
        super.onPhotoDataLoaded(photoData);
    }

    private void setBottomBarEnabled(boolean enabled) {
        // Only BottomBarButton children are toggled; other children keep their state.
        for(int i = 0; i < bottomBarLayout.getChildCount(); i++) {
            View child = bottomBarLayout.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }

    /** Checks if there is a current preview, pushed to back stack and reloads it. */
    private void restorePreview() {
        // The last fragment on the stack must be this fragment or a ValdeRoPreviewFragment. Any
        // other type fails the cast.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        // Takes the last fragment the manager reports; an empty list would fail here.
        Fragment fragment = fragments.get(fragments.size() - 1);
        // Nothing to reload when this editor is itself on top.
        if (fragment instanceof ValdeRoEditorFragment) {
            return;
        }
        AppLog.logInfo("EditorFragment","restorePreview: restoring ...");
        ValdeRoPreviewFragment previewFragment = (ValdeRoPreviewFragment)fragment;
        previewFragment.onPreviewReady(drawingView.getRotatedPhoto());
    }

    private void beginRedPen() {
        // The undo state is refreshed because starting the red pen can change it.
        drawingView.startRedPen();
        refreshBottomBar();
    }

    private void setupColorKillCallback() {
        drawingView.setColorKillerUiCallback(colorKillCallback);
    }

    @Override
    public void onEdit() {
        // Removing the listener means only the first edit event reaches this fragment.
        drawingView.setOnEditEventListener(null);
    }

    /**
     * The id must exist in the current bar layout and be a BottomBarButton, or the cast or the
     * calls fail.
     */
    private void setupButton(int viewId, String name, int iconResId, View.OnClickListener clickListener) {
        BottomBarButton button = (BottomBarButton)bottomBarLayout.findViewById(viewId);
        button.setCaption(name);
        button.setButtonDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), iconResId));
        button.setOnClickListener(clickListener);
    }

    private void showMainBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);

        // Both fields point at the new listener, so the later setupButton calls pass it to the
        // pen, eraser, trim and select buttons.
        defaultClickListener = currentClickListener = new MainBarButtonListener();
        setupButton(R.id.undoButton, null, R.drawable.undo, bottomButtonListener);
        setupButton(R.id.penButton, LocaleManager.getString("Erase"), R.drawable.ic_red_pencil_with_outline, defaultClickListener);
        setupButton(R.id.eraserButton, LocaleManager.getString("Recover"), R.drawable.ic_blue_pencil_with_outline, defaultClickListener);
        setupButton(R.id.smartEraserButton, "Trim", R.drawable.ic_red_eraser_with_outline, defaultClickListener);
        // Trim is shown only when Debug2 is enabled.
        bottomBarLayout.findViewById(R.id.smartEraserButton).setVisibility(Debug2.isEnabled ? View.VISIBLE : View.GONE);
        setupButton(R.id.yellowPenButton, LocaleManager.getString(LocaleManager.getString("Select")), R.drawable.ic_yellow_pencil_with_outline, defaultClickListener);
        setupButton(R.id.previewButton, LocaleManager.getString("Preview"), R.drawable.ic_preview, bottomButtonListener);
        bottomBarViews.selectButton(R.id.penButton);
        refreshBottomBar();
    }

    private void showResultsBar(LayoutInflater inflater) {
        // Results bar shown in scene 3 after a selection.
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);

        defaultClickListener = currentClickListener = new YellowMarkerButtonListener();
        setupButton(R.id.undoButton, null, R.drawable.undo, bottomButtonListener);
        setupButton(R.id.penButton, LocaleManager.getString("Erase"), R.drawable.red_pencil_with_outline, defaultClickListener);
        setupButton(R.id.eraserButton, LocaleManager.getString("Recover"), R.drawable.blue_pencil_with_outline, defaultClickListener);
        setupButton(R.id.yellowPenButton, LocaleManager.getString(LocaleManager.getString("Select")), R.drawable.ic_yellow_pencil_with_outline, defaultClickListener);
        setupButton(R.id.previewButton, LocaleManager.getString("Preview"), R.drawable.ic_preview, bottomButtonListener);
        refreshBottomBar();
        // Re-enables everything that showYellowMarkerBar may have disabled for an unmodified
        // photo.
        setBottomBarEnabled(true);
        bottomBarViews.selectButton(R.id.yellowPenButton);
    }

    private void showTapSkyHint() {
        setupColorKillCallback();
        // The callback is reattached here because clearEditing detaches it just before
        // resetToStart.
        showHint(toastSection, LocaleManager.getFormattedString("Step {0}.", new String[]{"1"}) + " " + LocaleManager.getString("Tap the sky to select a portion of it"));
    }

    private void showEraseHint() {
        showHint(toastSection, LocaleManager.getFormattedString("Step {0}.", new String[]{"2"}) + " " + LocaleManager.getString("Erase the sky - draw with Red marker over Yellow areas"));
    }

    private void showRecoverHint() {
        showHint(toastSection, LocaleManager.getString("Use Blue marker to recover."));
    }

    private void showGoodJobToast() {
        // Timed hint lasting 3000 ms.
        showHintFor(toastSection, LocaleManager.getString("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    /**
     * A missing button is skipped, so ids absent from the current layout are harmless.
     */
    private void setButtonEnabled(int viewId, boolean visible) {
        BottomBarButton button = (BottomBarButton)bottomBarLayout.findViewById(viewId);
        if (button != null) {
            button.setEnabled(visible);
        }
    }

    /**
     * Undo is enabled only while there is something to undo; the magic wand shows the color
     * killer's mode.
     */
    private void refreshBottomBar() {
        // Undo is disabled when there are no records.
        setButtonEnabled(R.id.undoButton, drawingView.hasUndoRecords());
        updateMagicWandIcon();
    }

    /** Color kill mode. */
    private class YellowMarkerButtonListener extends BottomBarButtonListener {
        @Override
        protected boolean onButtonSelected(int viewId) {
            if (viewId == R.id.penButton) {
                beginRedPen();
                showEraseHint();
            }
            else if (viewId == R.id.eraserButton) {
                drawingView.startPaintOverArea();
                showRecoverHint();
            }
            else if (viewId == R.id.yellowPenButton) {
                // Forcing rebuilds scene 2 even when it is current, which restarts color-kill
                // selection through resetToStart.
                if (!bottomBarViews.yellowPenButton.isSelected()) {
                    showScene(2, true);
                }
                return true;
            }
            else if (viewId == R.id.magicWandMode) {
                // Returning false keeps the current selection; updateMagicWandIcon already shows
                // the wand state.
                toggleColorKillerMode();
                return false;
            }
            else if (viewId == R.id.closeSeekBar) {
                // The close control leaves color-kill mode for scene 1 after committing edits.
                returnToMainMode();
            }
            return true;
        }

        private void returnToMainMode() {
            clearEditing();
            showSceneById(1);
        }
    }

    /** Main bar mode, selects the brush type. */
    private class MainBarButtonListener extends BottomBarButtonListener {
        @Override
        protected boolean onButtonSelected(int viewId) {
            if (viewId == R.id.penButton) {
                // In the main bar each pen button just switches the brush type.
                drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
            }
            else if (viewId == R.id.eraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
            }
            else if (viewId == R.id.smartEraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            }
            else if (viewId == R.id.yellowPenButton) {
                // Select opens scene 2 unless it is already current.
                showSceneById(2);
                return true;
            }
            else if (viewId == R.id.magicWandMode) {
                toggleColorKillerMode();
                return false;
            }
            return true;
        }
    }

    private void showYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);

        defaultClickListener = currentClickListener = new YellowMarkerButtonListener();
        setupButton(R.id.undoButton, null, R.drawable.undo, bottomButtonListener);
        setupButton(R.id.penButton, LocaleManager.getString("Erase"), R.drawable.ic_red_pencil_with_outline, defaultClickListener);
        setupButton(R.id.eraserButton, LocaleManager.getString("Recover"), R.drawable.ic_blue_pencil_with_outline, defaultClickListener);
        setupButton(R.id.yellowPenButton, LocaleManager.getString(LocaleManager.getString("Select")), R.drawable.ic_yellow_pencil_with_outline, defaultClickListener);
        setupButton(R.id.previewButton, LocaleManager.getString("Preview"), R.drawable.ic_preview, bottomButtonListener);
        bottomBarViews.selectButton(R.id.yellowPenButton);

        // Pending color kill is committed and the callback detached, then resetToStart reattaches
        // it and begins pixel selection.
        clearEditing();
        resetToStart();
        refreshBottomBar();
        PhotoData data = getPhotoData();
        // For an unmodified photo with a source photo only Select and Undo stay enabled; a
        // selection sets modified and scene 3 re-enables the rest.
        if (data.hasSourcePhoto() && !data.getModified()) {
            setBottomBarEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }
    }

    private void resetToStart() {
        showTapSkyHint();
        // Pixel selection starts after the hint is shown and the callback reattached.
        drawingView.startColorKillPixel();
    }

    private void clearEditing() {
        // After detaching, no color-kill events reach this fragment until setupColorKillCallback
        // runs again.
        drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasColorKillMask()) {
            // Only a pending color-kill mask is committed.
            drawingView.commitColorKill();
        }
        // Every clear ends with the red pen active and the hint hidden.
        drawingView.resetToRedPen();
        hideHint();
    }

    private void storeMask() {
        AppLog.logInfo("EditorFragment","storeMask");
        if (drawingView == null) {
            return;
        }
        // The old preview is recycled only when a photo is loaded and a preview exists.
        if (drawingView.isPhotoLoaded() && getDataHolder().getPhotoData().previewBitmap != null) {
            getDataHolder().getPhotoData().recyclePreview();
        }
        // The mask and photo are handed to PhotoData, and the view's mask reference is then
        // cleared.
        getDataHolder().getPhotoData().previewBitmap = drawingView.getResultMask();
        getDataHolder().getPhotoData().resultBitmap = drawingView.getPhoto();
        drawingView.setResultMask(null);
    }

    private void updateMagicWandIcon() {
        // Mode 1 shows the wand as selected; any other mode deselects it.
        if (drawingView.getColorKillerMode() == 1) {
            bottomBarViews.selectButton(R.id.magicWandMode);
        }
        else {
            bottomBarViews.deselectButton(R.id.magicWandMode);
        }
    }

    private void toggleColorKillerMode() {
        // switches between the color killer modes 1 and 2
        int newMode = (drawingView.getColorKillerMode() == 1) ? 2 : 1;
        drawingView.setColorKillerMode(newMode);
        updateMagicWandIcon();
    }

    /**
     * Handle click of various buttons on the bottom bar.
     * All of these are setting the input mode used by the drawing view, clearing
     * and reselecting the buttons.
     */
    private abstract class BottomBarButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            /* Ignore while a pen path is being drawn. */
            if (drawingView.hasPenPath()) {
                AppLog.logError("EditorFragment", "bottom button click canceled");
                return;
            }
            // Notify listener and check if user cancelled action
            boolean shouldSelect = onButtonSelected(v.getId());
            // A false result leaves the previous selection untouched.
            if (!shouldSelect) {
                return;
            }
            // Selection is exclusive: everything tracked is cleared before the clicked button is
            // selected.
            bottomBarViews.clearSelection();
            bottomBarViews.selectButton(v.getId());
        }

        /**
         * Notify button was selected.
         * @param id id of the button
         * @return if button should be selected
         */
        protected abstract boolean onButtonSelected(int id);
    }

    private void showSceneById(int newSceneId) {
        showScene(newSceneId, false);
    }

    /** Switches main container layout to some other. */
    private void showScene(int newSceneId, boolean force) {
        AppLog.logInfo("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, newSceneId, sceneId);
        // Repeating the current scene is skipped unless forced.
        if (!force && sceneId == newSceneId) {
            return;
        }
        // Without an activity or view, sceneId stays unchanged, so a later call with the same id
        // still builds the bar.
        if (getActivity() == null) {
            return;
        }

        ViewGroup rootView = (ViewGroup)getView();
        if (rootView == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch(newSceneId) {
            case 1:
                showMainBar(inflater);
                break;

            case 2:
                showYellowMarkerBar(inflater);
                break;
            
            case 3:
                showResultsBar(inflater);
                break;
        }
        // The id is recorded even when no case matched and no bar was built.
        sceneId = newSceneId;
    }

    private void inflateBottomBar(int layout, LayoutInflater inflater) {
        // Old buttons are removed before the new layout is inflated and attached.
        bottomBarLayout.removeAllViews();
        inflater.inflate(layout, bottomBarLayout, true);
        bottomBarViews = new BottomBarViews(bottomBarLayout);
    }

    /**
     * Some auxiliary views for the bottom bar, tracking which of them are selected.
     */
    private class BottomBarViews {
        /**
         * Only views selected through selectButton are tracked, so clearSelection resets exactly
         * those.
         */
        private List<View> selectedViews;
        private final View penButton;
        private final View eraserButton;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private final View magicWandButton;

        BottomBarViews(View view) {
            penButton = view.findViewById(R.id.penButton);
            eraserButton = view.findViewById(R.id.eraserButton);
            view.findViewById(R.id.undoButton);
            view.findViewById(R.id.previewButton);
            view.findViewById(R.id.magic_threshold_seek_bar);
            smartEraserButton = view.findViewById(R.id.smartEraserButton);
            yellowPenButton = view.findViewById(R.id.yellowPenButton);
            magicWandButton = view.findViewById(R.id.magicWandMode);
            selectedViews = new ArrayList<View>();
        }

        /**
         * Matching is by id against each stored button.
         */
        public void deselectButton(int buttonId) {
            deselectView(penButton, buttonId);
            deselectView(eraserButton, buttonId);
            deselectView(smartEraserButton, buttonId);
            deselectView(yellowPenButton, buttonId);
            deselectView(magicWandButton, buttonId);
        }

        /** Deselects all selected views. */
        public void clearSelection() {
            for (View view : selectedViews) {
                view.setSelected(false);
            }
            selectedViews.clear();
        }

        public void selectButton(int buttonId) {
            selectView(penButton, buttonId);
            selectView(eraserButton, buttonId);
            selectView(smartEraserButton, buttonId);
            selectView(yellowPenButton, buttonId);
            selectView(magicWandButton, buttonId);
        }

        /**
         * Null when the button is not part of the inflated layout.
         */
        private void deselectView(View view, int buttonId) {
            if (view == null) {
                return;
            }
            if (view.getId() == buttonId) {
                view.setSelected(false);
                selectedViews.remove(view);
            }
        }

        /**
         * Only the view whose id matches is selected and tracked.
         */
        private void selectView(View view, int buttonId) {
            if (view == null) {
                return;
            }
            if (view.getId() == buttonId) {
                view.setSelected(true);
                selectedViews.add(view);
            }
        }
    }

    protected void dispatchPhotoDataLoaded() {
        // The dialog is not cancelable, so the user must choose OK or Cancel.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(LocaleManager.getString("Warning"));
        adb.setMessage(LocaleManager.getString("Your changes will be lost"));
        adb.setPositiveButton("OK", dialogListener);
        adb.setNegativeButton(LocaleManager.getString("Cancel"), dialogListener);
        adb.setCancelable(false);

        AlertDialog dialog = adb.create();
        dialog.show();
    }

    private class DialogButtonListener implements DialogInterface.OnClickListener {
        /**
         * Used only to reach the fragment manager for popping the back stack.
         */
        private final BaseEditorFragment fragment;

        public DialogButtonListener(BaseEditorFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Changes are reset and the stack popped only when a manager exists; the
                    // dialog is dismissed either way.
                    FragmentManager fm = fragment.getFragmentManager();
                    if (fm != null) {
                        drawingView.resetChanges();
                        fm.popBackStack();
                    }
                    dialog.dismiss();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    // Cancel keeps the edits and stays on this screen.
                    dialog.cancel();
                    break;
                }
                default: {
                    Log.d(TAG, "Unsupported dialog button type: " + id);
                }
            }
        }
    }
}
