/*
 * Builds the units menu: a unit system row, then one row per unit aspect listed in UnitLabels,
 * each described by the current setting. Clicking the system row pushes UnitSystemFragment.
 * Clicking an aspect row pushes ParameterOptionsFragment with that aspect key as its argument.
 * onStart rewrites the descriptions from the current unit system so edits made in those child
 * steps show on return, and onStop resets the "custom" system and invalidates the stored options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.units.UnitFormatter;
import app.units.UnitLabels;
import app.units.UnitManager;
import app.units.UnitSystem;

import common.units.UnitsSummary;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.lib.model.repository.Options;

@SuppressLint("NewApi")
public class UnitsSettingsFragment extends GuidedStepFragment {

    private GuidedAction unitSystemAction;
    /**
     * Action id for each position in UnitLabels.keys; UnitLabels.keys may have at most six
     * entries, or the lookup in onCreateActions goes out of bounds.
     */
    private static final int[] UNIT_ACTION_IDS = new int[] {2, 3, 4, 5, 6, 7};

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        String title = LocaleManager.getString("Units");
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


        FragmentManager fragmentManager = getFragmentManager();
        int index = (int) action.getId();
        // Each id opens a fixed aspect key, independent of UnitLabels.keys. That array's order
        // must match (temperature, wind_speed, pressure, pressureLevel, distance, rain_rate) for a
        // row to open its own aspect.
        switch (index) {
            case 1:
                GuidedStepFragment f = new UnitSystemFragment();
                GuidedStepFragment.add(fragmentManager, f);
                break;
            case 2:
                openUnitOptions("temperature");
                break;
            case 3:
                openUnitOptions("wind_speed");
                break;
            case 4:
                openUnitOptions("pressure");
                break;
            case 5:
                openUnitOptions("pressureLevel");
                break;
            case 6:
                openUnitOptions("distance");
                break;
            case 7:
                openUnitOptions("rain_rate");
                break;
        }

        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String unitSystemSummary = getUnitSystemSummary();
        // unitSystemAction is set in onCreateActions, which the base class runs from onCreate, so
        // it is non-null by now.
        unitSystemAction.setDescription(unitSystemSummary);
        refreshUnitLabels(UnitManager.getInstance().getCurrentSystem());
    }

    private String getUnitSystemSummary() {
        // The same summary text that the main menu shows on its units row.
        return UnitsSummary.format();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveUnitPreferences();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        String unitSystemTitle = LocaleManager.getString("Unit system:");
        // Drops the text from the last colon so the row title has no trailing colon; the stripped
        // text is localized again.
        int colonIndex = unitSystemTitle.lastIndexOf(":");
        if (colonIndex != -1) {
            unitSystemTitle = unitSystemTitle.substring(0,colonIndex);
        }
        unitSystemTitle.trim();
        String unitSystemSummary = getUnitSystemSummary();
        actions.add(unitSystemAction = new GuidedAction.Builder(getActivity())
                .id(1)
                .title(LocaleManager.getString(unitSystemTitle))
                .description(unitSystemSummary)
                .build()
        );

        UnitSystem system = UnitManager.getInstance().getCurrentSystem();

        for (int i = 0; i < UnitLabels.keys.length; i++) {
            int id = UNIT_ACTION_IDS[i];
            String title = UnitLabels.labels[i];
            String aspectKey = UnitLabels.keys[i];
            String summary;
            // Pressure level has no unit: "sea" reads as "Sea level", and any other value as
            // "Location level".
            if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
                summary = LocaleManager.getString(CoreUtils.areEqual(system.getPressureLevel(), "sea") ? "Sea level" : "Location level" );
            }
            else {
                // Other aspects show the localized name of the current unit for that aspect.
                String unit = system.getUnit(aspectKey);
                String unitName = UnitFormatter.getUnitName(unit);
                summary = LocaleManager.getString(unitName);
            }
            // Rows get ids 2 to 7 by position, matching the cases in onGuidedActionClicked.
            actions.add(new GuidedAction.Builder(getActivity())
                            .id(id)
                            .title(LocaleManager.getString(title))
                            .description(summary)
                            .build()
            );
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    private void openUnitOptions(String aspectId) {
        FragmentManager fragmentManager = getFragmentManager();
        Bundle args = new Bundle();
        // ParameterOptionsFragment reads this key in its onCreateActions to choose its options and
        // title.
        args.putString(ParameterOptionsFragment.ARG_ASPECT_ID, aspectId);
        ParameterOptionsFragment f = new ParameterOptionsFragment();
        f.setArguments(args);
        GuidedStepFragment.add(fragmentManager, f);
    }

    /**
     * Mirrors the summary logic of onCreateActions and relies on the rows keeping their creation
     * order.
     */
    private void refreshUnitLabels(UnitSystem system) {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < UnitLabels.keys.length; i++) {
            String aspectKey = UnitLabels.keys[i];
            // the first action is the unit system, so unit actions are shifted by one
            GuidedAction action = actions.get(i + 1);
            String summary;
            if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
                summary = LocaleManager.getString(CoreUtils.areEqual(system.getPressureLevel(), "sea") ? "Sea level" : "Location level" );
            }
            else {
                String unit = system.getUnit(aspectKey);
                String unitName = UnitFormatter.getUnitName(unit);
                summary = LocaleManager.getString(unitName);
            }
            action.setDescription(summary);
        }
    }

    private void saveUnitPreferences() {
        // Runs on every stop, whether or not anything changed.
        UnitManager.getInstance().getSystem("custom").reset();
        Options.getWrite().invalidate();
    }

}
