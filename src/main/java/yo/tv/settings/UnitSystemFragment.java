/*
 * Lets the user choose among five preset unit systems, each identified by region. A region's
 * position in UNIT_SYSTEMS is its action id, so clicks map back through that array. onStart checks
 * the current region, and onStop always makes selectedUnitSystem the current unit system, whether
 * or not the user clicked.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import app.units.UnitManager;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {

    /**
     * The order here defines action ids; reordering changes which region a click selects.
     */
    private static final String[] UNIT_SYSTEMS = new String[] {
            "us",
            "metric",
            "uk",
            "finland",
            "russia"
    };

    private String selectedUnitSystem;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.getString("Unit system:");
        // Strips everything from the last colon, so "Unit system:" becomes "Unit system"; the
        // result is localized again below.
        int colonIndex = title.lastIndexOf(":");
        if (colonIndex != -1) {
            title = title.substring(0,colonIndex);
        }
        title.trim();
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                LocaleManager.getString(title),
                null,
                null,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp)
                );
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int) action.getId();
        // The action id indexes UNIT_SYSTEMS; the choice is saved only in onStop.
        selectedUnitSystem = UNIT_SYSTEMS[index];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String unitSystem = UnitManager.getInstance().getCurrentSystem().getRegion();
        int optionIndex = Arrays.asList(UNIT_SYSTEMS).indexOf(unitSystem);
        // A region missing from the list checks the first action, while selectedUnitSystem keeps
        // the actual region, so onStop sets that region back unchanged.
        if (optionIndex == -1) {
            optionIndex = 0;
        }
        List<GuidedAction> actions = getActions();
        GuidedAction action = actions.get(optionIndex);
        action.setChecked(true);
        selectedUnitSystem = unitSystem;
    }

    @Override
    public void onStop() {
        super.onStop();
        saveUnitSystem();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        String unitSystem = UnitManager.getInstance().getCurrentSystem().getRegion();
        selectedUnitSystem = unitSystem;

        for (int i = 0; i < UNIT_SYSTEMS.length; i++) {
            String systemId = UNIT_SYSTEMS[i];
            // Each row's title is the localized name of the system registered under that region.
            String systemName = UnitManager.getInstance().getSystem(systemId).getName();
            String systemTitle = LocaleManager.getString(systemName);
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(systemTitle)
                    .checkSetId(1)
                    .build();
            if (CoreUtils.areEqual(systemId, selectedUnitSystem)) {
                action.setChecked(true);
            }
            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    private void saveUnitSystem() {
        // Runs on every stop, so the current system is set again even without a click.
        UnitManager.getInstance().setUnitSystem(selectedUnitSystem);
    }
}
