/*
 * Shows newly added landscapes, either directly or after a welcome dialog, then hands off to a
 * GuideLaunchTask that opens the landscape collections. In the dialog path, the view model of the
 * fragment in fragment_container drives the dialog: its category list enables the Try button, and
 * its selected landscape closes the dialog and opens the collections. selectedLandscapeId and
 * hasNewItems are filled in by these paths before the task is built. Dismissing the dialog removes
 * that fragment and finishes the step, and onFinish cancels a dialog that is still open.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import app.core.DebugLog;
import app.core.util.CollectionUtil;

import app.main.AppController;

import rs.lib.core.Analytics2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Debug2;
import rs.lib.core.GlRunnable;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends TutorialStepController {
    /**
     * Read by launch to choose between the welcome dialog and opening the collections at once.
     */
    public boolean useWelcomeDialog = false;
    /**
     * If true and there are no new landscape items, then warning will not be logged. 
     */
    public boolean logNoNewItems;
    
    private Dialog dialog;
    private Button okButton; 
    private String selectedLandscapeId;
    /**
     * Does selected category have new landscape items.
     */
    private boolean hasNewItems;

    public NewLandscapesGuide(GuideHost guideHost) {
        super(guideHost);
    }

    /**
     * Returns landscape ID to open by default
     */
    private String getFirstLandscapeId() {
        // Uses the same view model instance as the dialog's observers, scoped to the fragment in
        // fragment_container, so that fragment must still be attached when this runs.
        NewLandscapeViewModel viewModel = ViewModelProviders.of(this.contextProvider.getFragment().getFragmentManager().findFragmentById(R.id.fragment_container)).get(NewLandscapeViewModel.class);
        String firstVisibleId = viewModel.getFirstLandscapeId();
        return firstVisibleId;
    }

    private void openFirstLandscape() {
        String item = getFirstLandscapeId();
        this.selectedLandscapeId = item;
        // Both the Try button and cancelling the dialog come here, and both treat the first
        // landscape as a new item regardless of its category.
        hasNewItems = true;
        showLandscapeCollections();
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        DebugLog.logInfo("NewLandscapesGuide.doFinish(), myDialog=" + this.dialog);
        Dialog dialog = this.dialog;
        // this.dialog is assigned just before show and is set to null by the dismiss listener when
        // not cancelled.
        if (dialog != null) {
            dialog.setOnShowListener(null);
            this.dialog.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logInfo("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void launch() {
        DebugLog.logInfo("NewLandscapesGuide.launch(), this.instant=" + this.immediate);
        DebugLog.logInfo("log...\n" + this.log);
        if (!this.useWelcomeDialog) {
            showLandscapeCollections();
        } else {
            showWelcomeDialog();
        }
    }

    private void showWelcomeDialog() {
        DebugLog.logInfo("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        Analytics2.trackEvent("new_landscapes_open_intern_notif", null);
        String title = LocaleManager.getString("New landscapes added");
        View view = LayoutInflater.from(this.contextProvider.getFragment().getActivity()).inflate(R.layout.new_landscapes_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.contextProvider.getFragment().getActivity());
        builder.setView(view).setTitle(title).setCancelable(true);
        final Dialog dialog = builder.create();
        this.okButton = view.findViewById(R.id.ok_button);
        // Kept disabled until the view model has delivered a category list, so Try cannot run
        // before there is a first landscape to open.
        this.okButton.setEnabled(false);
        this.okButton.setText(LocaleManager.getString("Try"));
        this.okButton.setOnClickListener((v) -> {
            openFirstLandscape();
            dialog.dismiss();
        });
        final FragmentManager fragmentManager = this.contextProvider.getFragment().getFragmentManager();
        // Without a fragment manager, no listeners are attached and the dialog is never shown.
        // Tracing builds throw here instead of only reporting.
        if (fragmentManager == null) {
            if (Debug2.isTracing) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }
            DebugLog.reportError("FragmentManager null in NewLandscapesGuide");
        } else {
            dialog.setOnDismissListener((di) -> {
                DebugLog.logDebugFormat("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", Boolean.valueOf(cancelled));
                // After cancellation, a dismiss leaves the fragment in place and does nothing
                // more.
                if (!cancelled) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(fragment);
                        transaction.commit();
                    }
                    this.dialog = null;
                    finish();
                }
            });

            dialog.setOnCancelListener((di) -> {
                // The builder marks the dialog cancelable, so a back press lands here and still
                // opens the first landscape. Android then dismisses the dialog, which finishes the
                // step.
                if (!cancelled) {
                    openFirstLandscape();
                }
            });

            dialog.setOnShowListener((di) -> {
                DebugLog.logInfo("NewLandscapesGuide, dialog.onShow()");

                // If the host fragment was already disposed, no observers are attached, so the Try
                // button stays disabled.
                if (contextProvider.getFragment().isDisposed()) {
                    ErrorLogger.recordException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
                    return;
                }

                Fragment fragment = contextProvider.getFragment().getFragmentManager().findFragmentById(R.id.fragment_container);
                NewLandscapeViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class);

                // Observers follow the fragment's lifecycle. A selection dismisses the dialog and
                // sets hasNewItems only when the matching category's ID is exactly "newww".
                viewModel.getSelectedLandscape().observe(fragment, result -> {
                    dialog.dismiss();
                    
                    selectedLandscapeId = result.landscapeId;
                    String finalCategoryId = result.category;
                    CategoryViewItem category = CollectionUtil.find(viewModel.getCategories().getValue(), new CategoryIdCondition(this, finalCategoryId));
                    hasNewItems = category.getId().equals("newww");

                    showLandscapeCollections();
                });
                viewModel.getCategories().observe(fragment, list -> {
                    // When logNoNewItems is false, an empty list fails the assertion. In either
                    // case an empty list dismisses the dialog, which finishes the step without
                    // opening anything.
                    if (!logNoNewItems) {
                        CoreUtils.assertFalse(list.isEmpty(), "No new items found");
                    }
                    if (list.isEmpty()) {
                        dialog.dismiss();
                        return;
                    }

                    okButton.setVisibility(View.VISIBLE);
                    okButton.setEnabled(true);
                });

                // Check the current value of the list as well
                List<CategoryViewItem> list = viewModel.getCategories().getValue();
                // Unlike the observer, this path enables Try without making it visible and skips
                // the empty-list assertion.
                if (list != null) {
                    okButton.setEnabled(true);
                    if (list.isEmpty()) {
                        dialog.dismiss();
                    }
                }

            });

            // Stored before show so onFinish can cancel it.
            this.dialog = dialog;
            dialog.show();
        }
    }

    private void showLandscapeCollections() {
        final AppController app = this.contextProvider.getFragment().getViewController();
        // Switch to the home location if another one is selected
        if (!"#home".equals(YoHost.getInstance().getModel().getLocationManager().getSelectedId())) {
            app.getThreadController().post(new GlRunnable() {
                @Override
                public void run() {
                    if (isActivityInvalid()) {
                        return;
                    }
                    app.selectLocationAtomic("#home", true);
                }
            });
        }

        GuideLaunchTask task = new GuideLaunchTask(this.contextProvider);
        task.title = LocaleManager.getString("New landscapes added");
        task.landscapeId = selectedLandscapeId;
        task.hasNewItems = hasNewItems;
        // addOnce means the finished event marks all landscapes of the fixed home location as
        // notified a single time.
        task.finishedEvent.addOnce(new Listener() {
            @Override
            public void onEvent(Object e) {
                LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
                manager.markAllLandscapesNotified(manager.getFixedHomeId());
            }
        });
        task.immediate = true;
        task.start();
    }
}
