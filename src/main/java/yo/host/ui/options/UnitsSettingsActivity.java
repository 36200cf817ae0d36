/*
 * Lets the user pick one of five predefined unit systems from a dialog, or override single
 * measurement aspects, which switches to the "custom" system. The fragment keeps the chosen system
 * id in selectedUnitSystem and commits it to UnitManager only in onPause, resetting the custom
 * system whenever another system is chosen. Aspect list preferences get their entries from the
 * unit registry at setup and their values from the current system on start and after a dialog
 * choice. Editing an aspect while a predefined system is selected first copies every shown aspect
 * value into the custom system, so only the edited aspect differs.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.Map;

import app.ui.base.BaseActivity;
import app.units.UnitFormatter;
import app.units.UnitLabels;
import app.units.UnitManager;
import app.units.UnitRegistry;
import app.units.UnitSystem;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;

public class UnitsSettingsActivity extends BaseActivity {

	/**
	 * The dialog's item index maps straight into this array, and the labels are built in the same
	 * order, so the two must stay aligned.
	 */
	private static final String[] UNIT_SYSTEMS = new String[] {"us", "metric", "uk", "finland", "russia"};

	public UnitsSettingsActivity() {
		super(YoHost.getInstance().loadRequester, android.R.id.content);
	}

	private static String[] getUnitSystemLabels() {
		String[] labels = new String[UNIT_SYSTEMS.length];
		for (int i = 0; i < UNIT_SYSTEMS.length; i++) {
			labels[i] = LocaleManager.getString(UnitManager.getInstance().getSystem(UNIT_SYSTEMS[i]).getName());
		} 
		return labels;
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		setTitle(LocaleManager.getString("Units"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new UnitsPreferencesFragment();
	}

	public static class UnitsPreferencesFragment extends SettingsPreferenceFragment {
		private String selectedUnitSystem;

		public UnitsPreferencesFragment() {
			// Required empty constructor
		}

		@Override
		protected void setupPreferences(Bundle savedInstanceState) {
			SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
			// A "temperature" entry is removed only when it is stored as a Boolean; any other type
			// is left alone. This happens before inflation, so the inflated preferences read the
			// cleaned store.
			Object temperatureTmp = preferences.getAll().get("temperature");
			if (temperatureTmp instanceof Boolean) {
				preferences.edit().remove("temperature").apply();
			}

			addPreferencesFromResource(R.xml.units_settings);
			Preference unitSystem = findPreference("unit_system");
			String title = LocaleManager.getString("Unit system:");
			// Only the last colon and the text after it are dropped before trimming, e.g. "Unit
			// system:" becomes "Unit system".
			int i = title.lastIndexOf(":");
			if(i != -1) {
				title = title.substring(0, i);
			}
			title = title.trim();
			unitSystem.setTitle(title);

			UnitSystem us = UnitManager.getInstance().getCurrentSystem();
			// The region string acts as the system id passed to getSystem and setUnitSystem.
			selectedUnitSystem = us.getRegion();
			unitSystem.setSummary(LocaleManager.getString(us.getName()));
			unitSystem.setOnPreferenceClickListener((preference) -> {
                showUnitSystemDialog();
                return false;
            });

			setupAspects();
		}

		private void selectUnitSystem(String unitSystem) {
			this.selectedUnitSystem = unitSystem;
			refreshAspects(UnitManager.getInstance().getSystem(unitSystem));
		}

		private void setupAspects() {
			PreferenceCategory category = (PreferenceCategory) findPreference("aspects");
			category.setTitle(LocaleManager.getString("Units"));
			for (int i = 0; i < UnitLabels.keys.length; i++) {
				String aspect = UnitLabels.keys[i];
				ListPreference aspectPreference = (ListPreference) category.findPreference(aspect);
				// The "pressureLevel" aspect gets fixed sea and location choices and is re-keyed
				// "pressure_level". Later lookups depend on that key, so this setup must run
				// before refreshAspects and saveCustomUnits.
				if (CoreUtils.areEqual(aspect, "pressureLevel")) {
					setupPressureLevelPreference(aspectPreference);
					continue;
				}

				Map<String, Object> map = UnitRegistry.getInstance().getConversions(aspect);
				int n = map.size();
				String[] unitIds = new String[n];
				// Entry values are the registry's conversion ids in the map's key order, and
				// labels are built in the same order, so index j of both refers to the same unit.
				map.keySet().toArray(unitIds);
				String[] labels = new String[map.size()];

				for (int j = 0; j < n; j++) {
					labels[j] = UnitFormatter.getPostfix(unitIds[j]);
				}

				aspectPreference.setEntries(labels);
				aspectPreference.setEntryValues(unitIds);
				aspectPreference.setOnPreferenceChangeListener(this);
				aspectPreference.setTitle(LocaleManager.getString(UnitLabels.labels[i]));
			}
		}

		@Override
		public void onPause() {
			// The committed system is taken from selectedUnitSystem. Unless "custom" is selected,
			// the custom system is reset, so custom edits survive only while custom remains
			// selected.
			applySelectedUnits();
			super.onPause();
		}

		private void applySelectedUnits() {
			UnitManager.getInstance().setUnitSystem(selectedUnitSystem);
			if (!CoreUtils.areEqual(selectedUnitSystem, "custom")) {
				UnitManager.getInstance().getSystem("custom").reset();
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			UnitManager um = UnitManager.getInstance();
			// This shows the system UnitManager holds; onPause has committed selectedUnitSystem
			// there, so the two match after a return from another screen.
			refreshAspects(um.getCurrentSystem());
		}

		private void showUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A pick only updates the fragment state and the displayed values; nothing reaches
			// UnitManager until onPause.
			builder.setItems(getUnitSystemLabels(), (DialogInterface.OnClickListener)(dialogInterface, i) -> {
				String systemId = UNIT_SYSTEMS[i];
				selectUnitSystem(systemId);
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String aspect = preference.getKey();
			UnitManager um = UnitManager.getInstance();
			UnitSystem us = um.getSystem("custom");
			// The listener runs before the new value is stored, so saveCustomUnits copies the
			// values still shown from the previous system. For example, with "metric" selected,
			// changing one aspect fills custom with all metric units and then overwrites just that
			// aspect.
			if (!CoreUtils.areEqual(selectedUnitSystem, "custom")) {
				// we are going to custom system
				// copy current unit system into custom
				saveCustomUnits();
				Preference unitSystemPreference = findPreference("unit_system");
				unitSystemPreference.setSummary(LocaleManager.getString(us.getName()));
			}

			this.selectedUnitSystem = "custom";

			ListPreference listPreference = (ListPreference) preference;
			// The summary uses the entry label at the new value's index; returning true lets
			// ListPreference store the value.
			int unitIndex = ArrayUtils.indexOf(listPreference.getEntryValues(), newValue);

			preference.setSummary(listPreference.getEntries()[unitIndex]);
			String unitId = (String) newValue;
			// The pressure preference carries "pressure_level", the key it was given in
			// setupPressureLevelPreference, so its value goes through setPressureLevel.
			if ("pressure_level".equals(aspect)) {
				us.setPressureLevel(unitId);
			} else {
				us.setUnit(aspect, unitId);
			}
			return true;
		}

		private void saveCustomUnits() {
			UnitManager um = UnitManager.getInstance();
			UnitSystem us = um.getSystem("custom");
			int n = UnitLabels.keys.length;
			for (int i = 0; i < n; i++) {
				String aspect = UnitLabels.keys[i];
				// The pressure aspect is skipped here because its preference now has a different
				// key; it is copied separately below.
				if (CoreUtils.areEqual("pressureLevel", aspect))continue;
				ListPreference listPreference = (ListPreference) findPreference(aspect);
				us.setUnit(aspect, (String)listPreference.getValue());
			}
			ListPreference listPreference = (ListPreference) findPreference("pressure_level");
			us.setPressureLevel(listPreference.getValue());
		}

		private void refreshAspects(UnitSystem us) {
			for (int i = 0; i < UnitLabels.keys.length; i++) {
				String aspect = UnitLabels.keys[i];
				ListPreference aspectPreference = (ListPreference) findPreference(aspect);
				// Pressure is handled after the loop by setPressureLevel.
				if (CoreUtils.areEqual(aspect, "pressureLevel")) {
					continue;
				}

				String unitId = us.getUnit(aspect);
				aspectPreference.setValue(unitId);

				CharSequence[] entries = aspectPreference.getEntries();
				int unitIndex = aspectPreference.findIndexOfValue(unitId);
				// This fails loudly when the system's unit for an aspect is not among the registry
				// entries, instead of showing a mismatched summary.
				if (unitIndex == -1) {
					throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspect);
				}

				aspectPreference.setSummary(LocaleManager.getString(entries[unitIndex].toString()));
			}
			setPressureLevel(us.getPressureLevel());

			Preference unitSystemPreference = findPreference("unit_system");
			unitSystemPreference.setSummary(LocaleManager.getString(us.getName()));
		}

		private void setupPressureLevelPreference(ListPreference listPreference) {

			String[] entryValues = new String[] {"sea", "location"};
			listPreference.setEntries(new String[] {LocaleManager.getString("Sea level"), LocaleManager.getString("Location level")});

			listPreference.setEntryValues(entryValues);
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setKey("pressure_level");
			listPreference.setTitle(LocaleManager.getString(LocaleManager.getString("Display pressure for")));
		}

		private void setPressureLevel(String value) {
			ListPreference listPreference = (ListPreference) findPreference("pressure_level");

			listPreference.setValue(value);
			// Any value other than "sea", including null, is labeled "Location level".
			listPreference.setSummary(LocaleManager.getString("sea".equals(value) ? "Sea level" : "Location level"));
		}
	}
}
