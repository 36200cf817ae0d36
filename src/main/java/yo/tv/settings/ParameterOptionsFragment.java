/*
 * Offers a single-choice list of settings for one unit aspect, named by the ARG_ASPECT_ID
 * argument. For "pressureLevel" the choices are sea level or location level; for any other aspect
 * they are the keys of that aspect's conversion map. A click records the option and sets changed.
 * onStop then writes it into the "custom" unit system and makes that system current, so any change
 * switches the app to custom units.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.units.UnitFormatter;
import app.units.UnitLabels;
import app.units.UnitManager;
import app.units.UnitRegistry;
import app.units.UnitSystem;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;

public class ParameterOptionsFragment extends GuidedStepFragment {

    /**
     * Argument key under which the caller passes the aspect key that onCreateActions reads.
     */
    public static String ARG_ASPECT_ID = "aspectId";

    private String aspectKey;
    private String selectedOption;
    private boolean changed = false;
    private String[] options;


    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // aspectKey is already set here, because GuidedStepFragment calls onCreateActions from
        // onCreate, before the view and its guidance exist.
        String title = UnitLabels.labelFor(aspectKey);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                LocaleManager.getString(title),
                null,
                getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
        );
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int) action.getId();
        // Action ids are positions in options, assigned in onCreateActions.
        selectedOption = options[index];
        changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on each start so that only clicks made since then are saved.
        changed = false;
        UnitSystem system = UnitManager.getInstance().getCurrentSystem();
        if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
            selectedOption = system.getPressureLevel();
        }
        else {
            selectedOption = system.getUnit(aspectKey);
        }
        int optionIndex = Arrays.asList(options).indexOf(selectedOption);
        // A current value missing from options falls back to checking the first action.
        if (optionIndex == -1) {
            optionIndex = 0;
        }
        List<GuidedAction> actions = getActions();
        GuidedAction action = actions.get(optionIndex);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSelectedOption();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are required; without them getArguments() returns null and this line throws.
        aspectKey = args.getString(ARG_ASPECT_ID);
        UnitSystem system = UnitManager.getInstance().getCurrentSystem();
        if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
            selectedOption = system.getPressureLevel();
            options = new String[]{"sea", "location"};
        }
        else {
            selectedOption = system.getUnit(aspectKey);

            Map<String, Object> conversions = UnitRegistry.getInstance().getConversions(aspectKey);
            // Option order, and so each action id, follows the conversion map's key iteration
            // order.
            options = new String[conversions.size()];
            conversions.keySet().toArray(options);
        }
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            String label;
            if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
                label = LocaleManager.getString("sea".equals(option) ? "Sea level" : "Location level");
            }
            else {
                label = UnitFormatter.getPostfix(option);
            }
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(label)
                    .checkSetId(1)
                    .build();
            if (CoreUtils.areEqual(option, selectedOption)) {
                action.setChecked(true);
            }
            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    private void saveSelectedOption () {
        // Nothing is written unless a click happened since the last onStart.
        if (!changed) {
            return;
        }
        UnitSystem system = UnitManager.getInstance().getSystem("custom");
        if (CoreUtils.areEqual(aspectKey, "pressureLevel")) {
            system.setPressureLevel(selectedOption);
        }
        else {
            system.setUnit(aspectKey, selectedOption);
        }
        // reset() runs after the edit, and then "custom" becomes the current unit system.
        system.reset();
        UnitManager.getInstance().setUnitSystem("custom");
    }
}
