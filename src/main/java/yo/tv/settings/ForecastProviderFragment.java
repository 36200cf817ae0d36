/*
 * Lets the user pick the weather provider for the forecast from a single-choice list. onCreate
 * prepares a WeatherSettingsController with the location. onCreateActions builds one radio action
 * per provider item and records which one was preselected. Clicks update selectedProviderId, and
 * onStop hands a changed choice to the controller and applies it.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderFragment extends BaseSettingsFragment {

    private WeatherSettingsController forecastModel;
    private List<ProviderItem> providers;
    private String originalProviderId;
    private String selectedProviderId;


    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.getString("Weather forecast");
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
        // Action ids were assigned as list positions in onCreateActions, so the id indexes
        // providers directly.
        int index = (int) action.getId();
        String s = providers.get(index).providerId;
        // An empty providerId is turned back into null before it is stored.
        selectedProviderId = "".equals(s) ? null : s;

        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the actions; onCreateActions reads the
        // loaded location.
        forecastModel = new WeatherSettingsController();
        forecastModel.loadLocation();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop () {
        // Both fields are assigned the same string in onCreateActions, so a step left without any
        // click skips the update; otherwise the choice is applied to the "forecast" request.
        if (originalProviderId != selectedProviderId) {
            forecastModel.onGlobalProviderSelected(selectedProviderId, "forecast");
            forecastModel.applyChanges();
        }
        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The item list depends on the resolved default forecast provider and on whether the
        // location is in the USA.
        List<ProviderItem> values = ProviderListController.buildProviderItems(WeatherManager.geti().resolveDefaultProviderId("forecast"), forecastModel.getLocation().isUsa() );
        String selectedProviderId = WeatherManager.geti().getProviderId("forecast");
        // A null stored id is compared as an empty string so it can match an item whose providerId
        // is empty.
        if (selectedProviderId == null) {
            selectedProviderId = "";
        }
        for (int i = 0; i < values.size(); i++)
        {
            ProviderItem item = values.get(i);
            GuidedAction action;
            String desc = item.note == null ? "" : item.note.toString();
            // The shared checkSetId 1 makes the actions a single-choice group; id i is the item's
            // list position.
            action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(item.providerName)
                    .checkSetId(1)
                    .description(desc)
                    .build();
            if (item.providerId.equals(selectedProviderId)){
                originalProviderId = selectedProviderId;
                this.selectedProviderId = selectedProviderId;
                action.setChecked(true);
            }
            actions.add(action);
        }
        providers = values;

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

}
