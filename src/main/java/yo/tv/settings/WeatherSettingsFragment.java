/*
 * Shows two rows, current weather and weather forecast, each described by the label of the
 * provider WeatherManager resolves for it; a click pushes the matching provider step. While the
 * step is started, it listens to WeatherManager.onProviderChange and rewrites both descriptions on
 * each change. getProviderLabel is shared with the main settings menu so both show the same
 * labels.
 */
package yo.tv.settings;

import android.app.FragmentManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsFragment extends GuidedStepFragment {

    /**
     * Held in a field so the exact instance added in onStart is the one removed in onStop.
     */
    private Listener<Event> providerChangeListener = e -> updateProviderSummaries();

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.getString("Weather");
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                title,
                null,
                getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
        );
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int) action.getId();
        // Ids 1 and 2 open child steps without calling the superclass; other ids fall through to
        // it.
        switch (index) {
            case 1:
                openCurrentProviderSettings();
                break;
            case 2:
                openForecastProviderSettings();
                break;
            default:
                super.onGuidedActionClicked(action);
                break;
        }

    }

    private void openCurrentProviderSettings() {
        FragmentManager fragmentManager = getFragmentManager();
        GuidedStepFragment f = new ProviderSettingsFragment();
        GuidedStepFragment.add(fragmentManager, f);
    }

    private void openForecastProviderSettings() {
        FragmentManager fragmentManager = getFragmentManager();
        GuidedStepFragment f = new ForecastProviderFragment();
        GuidedStepFragment.add(fragmentManager, f);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateProviderSummaries();
        // Summaries are filled before subscribing, and the listener keeps them current while the
        // step is started.
        WeatherManager.geti().onProviderChange.add(providerChangeListener);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, so the subscription does not outlive the started state.
        WeatherManager.geti().onProviderChange.remove(providerChangeListener);
        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Descriptions start empty; onStart fills them through updateProviderSummaries.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title(LocaleManager.getString("Current weather"))
                .description("")
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(2)
                .title(LocaleManager.getString("Weather forecast"))
                .description("")
                .build()
        );
        super.onCreateActions(actions, savedInstanceState);
    }

    /**
     * Matches rows by id rather than position, skipping rows with other ids. Each matched row gets
     * the label of the provider resolved for "current" or "forecast".
     */
    private void updateProviderSummaries() {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            GuidedAction action = actions.get(i);
            String providerId;
            if (action.getId() == 1) {
                providerId = WeatherManager.geti().resolveProviderId("current");
            }
            else if (action.getId() == 2) {
                providerId = WeatherManager.geti().resolveProviderId("forecast");
            } else {
                continue;
            }
            String summary = getProviderLabel(providerId);
            action.setDescription(summary);
        }
    }

    public static String getProviderLabel(String providerId) {
        String label;
        // A null id reads as the localized "Default"; any other id uses the provider's name from
        // WeatherManager.
        if (CoreUtils.areEqual(providerId, null)) {
            label = LocaleManager.getString("Default");
        }
        else {
            label = WeatherManager.getProviderName(providerId);
        }
        return label;
    }
}
