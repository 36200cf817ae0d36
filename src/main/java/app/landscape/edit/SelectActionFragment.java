/*
 * Shows the landscape editing menu: the layout holds a container into which a nested preference
 * screen lists four actions, erase the sky, horizon level, pan and crop, and properties. Clicking
 * erase, horizon or crop asks the session data whether that action is allowed and either launches
 * the matching editor through EditorLauncher or shows a memory warning. Properties is launched
 * without a check. Back always finishes the navigator.
 */
package app.landscape.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ui2.EditorLauncher;
import app.valdero.editor.LandscapeSession;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public class SelectActionFragment extends BaseEditorFragment {

	public SelectActionFragment() {
		super("SelectActionFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
		return view;
	}
	
	@Override
	protected String getTitle() {
		return LocaleManager.getString("Edit Landscape");
	}
	
	@Override
	public boolean showsToolbar() {
		return true;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The session is handed to the nested fragment before the commit, since its click handlers
		// read it; the activity's fragment manager places it in the preference_container view.
		PreferenceFragment fragment = new PreferenceFragment();
		fragment.landscape = getSession();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.replace(R.id.preference_container, fragment);
		t.commit();
	}
	
	@Override
	public boolean handleBack() {
		// Back does not consult the base class; it always finishes and reports the event handled.
		getNavigator().onFinish();
		return true;
	}

	public static class PreferenceFragment extends PreferenceFragmentCompat {

		/**
		 * Set by the host before the commit; read only when an action is clicked.
		 */
		public LandscapeSession landscape;

		@Override
		public void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);
			// The preferences are loaded from XML in onCreate, so onCreatePreferences stays empty;
			// each of the four keys must exist in that XML, because each found preference is used
			// directly.
			addPreferencesFromResource(R.xml.landscape_actions);
			Preference actionPref = this.findPreference("key_erase");
			actionPref.setTitle(LocaleManager.getString("Erase the sky"));
			actionPref = this.findPreference("key_horizon");
			actionPref.setTitle(LocaleManager.getString("Horizon Level"));
			actionPref = this.findPreference("key_crop");
			actionPref.setTitle(LocaleManager.getString("Pan and Crop"));
			actionPref = this.findPreference("key_props");
			actionPref.setTitle(LocaleManager.getString("Properties"));
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

			String key = preference.getKey();
			int selectionId;
			// Keys map first to an index and then to an action; an unknown key gives -1, runs
			// nothing and still reaches the base click handling.
			switch (key) {
				case "key_erase":
					selectionId = 0;
					break;
				case "key_horizon":
					selectionId = 1;
					break;
				case "key_crop":
					selectionId = 2;
					break;
				case "key_props":
					selectionId = 3;
					break;
				default:
					selectionId = -1;
					break;
			}
			switch (selectionId) {
				case 0:
					this.openErase();
					break;
				case 1:
					this.openHorizon();
					break;
				case 2:
					this.openCrop();
					break;
                case 3:
                    EditorLauncher.launchProperties(fm, true, false);
                    break;

            }
			return super.onPreferenceTreeClick(preference);
		}

		private void openCrop() {
			// Each action opens only when the session data allows it; otherwise the memory warning
			// is shown instead.
			if (this.landscape.getData().canCrop()) {
				EditorLauncher.launchCrop(getActivity().getSupportFragmentManager(), false, true, true);
			} else {
				showMemoryWarning();
			}

		}

		private void openErase() {
			if (this.landscape.getData().canErase()) {
				EditorLauncher.launchErase(this.getActivity().getSupportFragmentManager(), true, false, false);
            } else {
                showMemoryWarning();
            }
		}

		private void openHorizon() {
			if (this.landscape.getData().canHorizon()) {
				EditorLauncher.launchHorizon(this.getActivity().getSupportFragmentManager(), true);
            } else {
                showMemoryWarning();
            }
		}

		/**
		 * A modal message whose only button just closes it; Back cannot dismiss it.
		 */
		private void showMemoryWarning() {
			AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());
			b.setMessage(LocaleManager.getString("Not enough memory.") + "\n" + LocaleManager.getString("Editing is not available."));
			b.setCancelable(false);
			b.setPositiveButton("OK", (dialog, which) -> {

            });
			b.show();
		}
	}
}
