/*
 * Builds LandscapeViewModel directly against the application, after setUp has waited for the host
 * and added the IP-detected location as the first location. It then drives the view model with
 * clicks and back presses while forever-observers collect its unlock and result live data. The
 * test changes the static HostConfig.edition, so tearDown restores it and calls updateActive again
 * so the subscription follows the restored edition in later tests.
 */
package yo.host.ui.landscape.actionmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode.model.DialogState;
import yo.host.ui.landscape.actionmode.model.UnlockDialogState;
import yo.host.ui.landscape.actionmode.model.state.OrganizerResult;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;

/**
 * The landscape organizer's view model, opened for the home that the host detected.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeViewModelTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    /**
     * Captured when the test instance is created, before the test body changes the static, so
     * tearDown can put the original back.
     */
    private final HostConfig.Edition edition = HostConfig.edition;

    @Before
    public void setUp() throws Exception {
        // The manifest's provider, which the device starts with the app, hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        // The detect task runs asynchronously. Its info is read only after isFinished, then added
        // as the first location and applied, so the model holds a home before the view model is
        // initialised for #home.
        LocationInfoDownloadTask detect = manager.startIpLocationDetectTask();
        ModelTestEnv.waitFor(detect::isFinished);
        manager.addFirstAutoDetectedLocation(detect.getInfo());
        manager.apply();
    }

    @After
    public void tearDown() {
        HostConfig.edition = edition;
        // Restoring the static alone would leave the subscription state computed for FREE;
        // updateActive recomputes it.
        YoHost.geti().getModel().getSubscription().updateActive();
    }

    /**
     * One test: YoHost starts once per process.
     */
    @Test
    public void lockedPremiumLandscapeAsksToUnlockAndBackCollapsesTheMenuBeforeClosing() {
        LandscapeViewModel viewModel = new LandscapeViewModel(RuntimeEnvironment.getApplication());
        Bundle args = new Bundle();
        args.putString("locationId", "#home");
        viewModel.init(args, null);
        List<DialogState> dialogs = new ArrayList<>();
        viewModel.getUnlockLiveData().observeForever(dialogs::add);
        List<OrganizerResult> results = new ArrayList<>();
        viewModel.getResultLiveData().observeForever(results::add);

        // With the original edition the same params call for no reload, which is the baseline for
        // the check after the switch.
        assertFalse(viewModel.shouldReload(LandscapeOrganizerParams.fromBundle(args)));

        // in the free edition without a purchase a premium landscape is not chosen but offered to
        // unlock, and the organizer must be rebuilt for the changed licence
        HostConfig.edition = HostConfig.Edition.FREE;
        // The edition change reaches the view model only after updateActive, which is why
        // shouldReload turns true right after this call.
        YoHost.geti().getModel().getSubscription().updateActive();
        assertTrue(viewModel.shouldReload(LandscapeOrganizerParams.fromBundle(args)));
        LandscapeViewItem premium = new LandscapeViewItem("native", "com.yowindow.oriental");
        premium.premium = true;
        // The item is built locally and flagged premium rather than taken from a loaded list.
        viewModel.onItemClick(0, premium);
        // The last emitted state is read because observing may already have delivered earlier
        // dialog states.
        UnlockDialogState unlock = (UnlockDialogState) dialogs.get(dialogs.size() - 1);
        assertTrue(unlock.visible);
        assertEquals("com.yowindow.oriental", unlock.landscapeId);
        assertTrue(results.isEmpty());

        // The main button enables the landscape options. The first back press only closes them: it
        // returns true and still leaves results empty.
        viewModel.onMainFabClick();
        assertTrue(viewModel.getLandscapeOptions().getValue().enabled);
        assertTrue(viewModel.onBackPressed());
        assertFalse(viewModel.getLandscapeOptions().getValue().enabled);
        assertTrue(results.isEmpty());

        // The second back press closes the organizer and emits exactly one result.
        assertTrue(viewModel.onBackPressed());
        assertEquals(1, results.size());
        // 0 is Activity.RESULT_CANCELED: the organizer closed without a choice, so no landscape id
        // is set.
        assertEquals(0, results.get(0).resultCode);
        assertNull(results.get(0).landscapeId);
    }
}
