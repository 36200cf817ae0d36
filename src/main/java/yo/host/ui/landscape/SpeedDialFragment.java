/*
 * Drives the speed-dial button that sits in the activity's layout: it builds the Photos, Camera
 * and Browse actions from the LandscapeViewModel's options and sends taps and open/close toggles
 * back to that view model. Two LiveData streams feed it. Options rebuild the dial and open or
 * close it in updateSpeedDial, while flags start or tear down the onboarding highlights in
 * onLandscapeStateChanged. The view model and dial are set up in createContentView, so every other
 * method assumes that call has already run. Highlight state lives in fabShowcase, actionsShowcase
 * and showcaseView, where null means that highlight is not running.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.valdero.ui.effects.HighlightAnimation;
import app.ui.base.BaseFragment;
import app.core.DebugLog;
import lib.ui.showcase.view.ShowcaseListener;
import lib.ui.showcase.view.ShowcaseView;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.actionmode.model.LandscapeFlags;
import yo.host.ui.landscape.actionmode.model.LandscapeOptions;

public class SpeedDialFragment extends BaseFragment {
    /**
     * Obtained from the parent fragment's ViewModel store, so it is the same instance the parent
     * and its other children get.
     */
    private LandscapeViewModel viewModel;
    private SpeedDialView speedDial;
    /**
     * Pulsing highlights on two action buttons; while non-null, shouldStartActionsShowcase refuses
     * to start another, and only inactive flags clear it.
     */
    private ShowcaseSequence actionsShowcase;
    /**
     * Mask overlay around the dial; set to null when the user dismisses it or when flags turn
     * inactive.
     */
    private ShowcaseView showcaseView;
    /**
     * Pulse on the main button; non-null means it is running, and dismissFabShowcase resets it to
     * null.
     */
    private ShowcaseSequence fabShowcase;

    /**
     * Groups highlight animations that start and stop together, in list order.
     */
    private static class ShowcaseSequence {
        public List<HighlightAnimation> animations = new ArrayList();

        public void start() {
            Iterator<HighlightAnimation> it = this.animations.iterator();
            while (it.hasNext()) {
                it.next().start();
            }
        }

        public void stop() {
            Iterator<HighlightAnimation> it = this.animations.iterator();
            while (it.hasNext()) {
                it.next().stop();
            }
        }
    }

    public SpeedDialFragment() {
        setLogTag("SpeedDialFragment");
    }

    /**
     * With no FAB highlight running, the callback runs at once; otherwise it is hooked to the
     * finish signal of the sequence's first and only animation before the sequence is stopped and
     * dropped, so a later startFabShowcase builds a fresh one.
     */
    private void dismissFabShowcase(Runnable callback) {
        if (this.fabShowcase == null) {
            if (callback != null) {
                callback.run();
                return;
            }
            return;
        }
        // The callback runs once the main FAB highlight has finished.
        this.fabShowcase.animations.get(0).onFinishSignal.add((Listener<Event>) event -> {
            if (callback != null) {
                callback.run();
            }
        });
        this.fabShowcase.stop();
        this.fabShowcase = null;
    }

    private void startFabShowcase() {
        // Guard makes repeated flag updates a no-op instead of stacking pulses on the main button.
        if (this.fabShowcase != null) {
            return;
        }
        this.fabShowcase = new ShowcaseSequence();
        List<HighlightAnimation> animations = this.fabShowcase.animations;
        animations.add(new HighlightAnimation(this.speedDial));
        this.fabShowcase.start();
    }

    private void startActionsShowcase() {
        // Replaces actionsShowcase without stopping an earlier sequence; callers rely on
        // shouldStartActionsShowcase to ensure none is running.
        int childCount = this.speedDial.getChildCount();
        ShowcaseSequence showcaseSequence = new ShowcaseSequence();
        this.actionsShowcase = showcaseSequence;
        // Targets are chosen by position counted from the end of the dial's children; with 6
        // children these are the children at index 3 and index 2.
        this.actionsShowcase.animations.add(new HighlightAnimation(this.speedDial.getChildAt(childCount - 3)));
        this.actionsShowcase.animations.add(new HighlightAnimation(this.speedDial.getChildAt(childCount - 4)));
        this.actionsShowcase.start();
    }

    /**
     * Reads the current LiveData value directly rather than waiting for an update; returns true
     * only when no action highlight exists and the flags are present with highlightActions set.
     */
    private boolean shouldStartActionsShowcase() {
        if (this.actionsShowcase != null) {
            return false;
        }
        LandscapeFlags flags = this.viewModel.getLandscapeFlags().getValue();
        if (flags == null) {
            return false;
        }
        return flags.highlightActions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.viewModel.onFragmentResume();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The overlay and the dial are looked up in the activity, not in the fragment view
        // inflated below, so they must already be in the activity's layout.
        SpeedDialOverlayLayout view = (SpeedDialOverlayLayout) getActivity().findViewById(R.id.speedDialOverlay);
        this.viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeViewModel.class);
        this.speedDial = (SpeedDialView) getActivity().findViewById(R.id.speedDial);
        this.speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fab_color));
        this.speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fab_color));

        this.speedDial.setOverlayLayout(view);
        // Action ids match the items added in updateSpeedDial.
        this.speedDial.setOnActionSelectedListener(actionItem -> {
            // Ids 0, 1 and 2 are Photos, Camera and Browse; any other id is ignored.
            int id = actionItem.getId();
            if (id != 0) {
                if (id != 1) {
                    if (id == 2) {
                        viewModel.onBrowseClick();
                    }
                } else {
                    viewModel.onCameraClick();
                }
            } else {
                viewModel.onPhotosClick();
            }
            return false;
        });

        this.speedDial.getMainFab().setOnClickListener(clickedView -> viewModel.onMainFabClick());

        this.speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public void onToggleChanged(boolean isOpen) {
                // Posting defers the highlight to a later pass of the UI message queue instead of
                // starting it inside this toggle callback; it fires on closing as well as opening.
                if (SpeedDialFragment.this.shouldStartActionsShowcase()) {
                    SpeedDialFragment.this.speedDial.post(() -> SpeedDialFragment.this.startActionsShowcase());
                }
                SpeedDialFragment.this.viewModel.onSpeedDialToggle(isOpen);
            }

            @Override
            public boolean onMainActionSelected() {
                return false;
            }
        });

        // Both observers are bound to this fragment's view lifecycle and fire with the current
        // value once that view lifecycle starts.
        this.viewModel.getLandscapeOptions().observe(getViewLifecycleOwner(), options -> updateSpeedDial(options));

        this.viewModel.getLandscapeFlags().observe(getViewLifecycleOwner(), flags -> onLandscapeStateChanged(flags));

        // Runs after both observers are registered.
        this.viewModel.onFragmentViewCreated();
        // The returned view is separate from the dial configured above.
        return inflater.inflate(R.layout.speed_dial_fragment, viewGroup, false);
    }

    /**
     * Shows a grey mask around the dial that closes on any touch; the callback runs once the mask
     * is displayed, and the reference is kept so onLandscapeStateChanged can dismiss it early.
     */
    private void showShowcase(final Runnable callback) {
        final int colorId = ContextCompat.getColor(this.getActivity(), R.color.radar_grey_transparent);
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this.getActivity());
        builder.setTarget(this.speedDial);
        builder.setMaskColor(colorId);
        builder.setDismissOnTouch(true);
        builder.setDismissOnTargetTouch(true);

        builder.setListener(new ShowcaseListener() {
            @Override
            public void onShowcaseDisplayed(ShowcaseView view) {
                DebugLog.logDebug("SpeedDialFragment", "onShowcaseDisplayed");
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onShowcaseDismissed(ShowcaseView view) {
                DebugLog.logDebug("SpeedDialFragment", "onShowcaseDismissed");
                // Clearing the reference stops onLandscapeStateChanged from dismissing an overlay
                // that is already gone.
                SpeedDialFragment.this.showcaseView = null;
            }
        });
        ShowcaseView showcase = builder.build();
        this.showcaseView = showcase;
        showcase.show(getActivity());
    }

    /**
     * Null options leave the visibility as it is but still disable the dial.
     */
    private void updateSpeedDial(LandscapeOptions landscapeOptions) {
        if (landscapeOptions != null) {
            speedDial.setVisibility(landscapeOptions.visible ? View.VISIBLE : View.GONE);
        }

        // A disabled dial is only closed; the action items from the previous update are kept.
        if (landscapeOptions == null || !landscapeOptions.enabled) {
            speedDial.close();
            return;
        }

        // Items are rebuilt from scratch so repeated updates never duplicate actions; the visible
        // ones are added in Browse, Photos, Camera order.
        speedDial.clearActionItems();
        if (landscapeOptions.browseVisible) {
            SpeedDialActionItem.Builder browseBuilder = new SpeedDialActionItem.Builder(2, R.drawable.ic_folder_white);
            browseBuilder.setLabel(LocaleManager.getString("Browse"));
            browseBuilder.setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
            speedDial.addActionItem(browseBuilder.create());
        }

        if (landscapeOptions.photosVisible) {
            SpeedDialActionItem.Builder photosBuilder = new SpeedDialActionItem.Builder(0, R.drawable.ic_photo_library);
            photosBuilder.setLabel(LocaleManager.getString("Photos"));
            photosBuilder.setFabBackgroundColor(landscapeOptions.photosColor);
            speedDial.addActionItem(photosBuilder.create());
        }

        if (landscapeOptions.cameraVisible) {
            SpeedDialActionItem.Builder cameraBuilder = new SpeedDialActionItem.Builder(1, R.drawable.ic_photo_camera);
            cameraBuilder.setLabel(LocaleManager.getString("Camera"));
            cameraBuilder.setFabBackgroundColor(landscapeOptions.cameraColor);
            speedDial.addActionItem(cameraBuilder.create());
        }

        // While flags are active with highlightActions set, the dial is not opened here: if the
        // main-button pulse is running, opening waits until that pulse is dismissed, and otherwise
        // the dial stays as it is.
        LandscapeFlags flags = viewModel.getLandscapeFlags().getValue();
        if (flags != null && flags.active && flags.highlightActions) {
            if (fabShowcase != null) {
                this.dismissFabShowcase(() -> this.speedDial.open(true));
            }
            return;
        }

        speedDial.open(true);
    }

    /**
     * Null or inactive flags tear down all three highlights; active flags with the action
     * highlight running change nothing; otherwise highlightMainFab shows the mask overlay and the
     * main-button pulse together.
     */
    private void onLandscapeStateChanged(LandscapeFlags landscapeFlags) {
        if (actionsShowcase != null || landscapeFlags == null || !landscapeFlags.active) {
            if (landscapeFlags == null || !landscapeFlags.active) {
                if (actionsShowcase != null) {
                    actionsShowcase.stop();
                    actionsShowcase = null;
                }

                if (showcaseView != null) {
                    showcaseView.dismiss();
                    showcaseView = null;
                }

                finishFabShowcase();
                return;
            }

            return;
        }

        if (landscapeFlags.highlightMainFab) {
            showShowcase((Runnable) null);
            startFabShowcase();
        } else {
            boolean highlightActions = landscapeFlags.highlightActions;
        }
    }

    private void finishFabShowcase() {
        // Stops the main-button pulse with nothing to run afterwards.
        dismissFabShowcase(null);
    }
}
