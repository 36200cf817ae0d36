/*
 * Base preference fragment whose subclasses build their preferences in setupPreferences instead of
 * onCreatePreferences. onCreate is final and calls setupPreferences only when the host activity is
 * not a BaseActivity or its startup condition is satisfied; otherwise the screen stays empty.
 */
package yo.host.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.base.BaseActivity;

public abstract class SettingsPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private boolean settingsHostReady;

    public SettingsPreferenceFragment() {
        this.setRetainInstance(false);
    }

    /**
     * Hosts that are not a BaseActivity have no startup condition to wait on, so they count as
     * ready.
     */
    private boolean hasSettingsHost() {
        if (this.getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) this.getActivity();
            return activity != null && activity.getStartupCondition().isSatisfied();
        }
        else {
            return true;
        }
    }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        settingsHostReady = hasSettingsHost();
        if (settingsHostReady) {
            this.setupPreferences(savedInstanceState);
        }
	}

	protected abstract void setupPreferences(Bundle savedInstanceState);

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A transparent drawable with zero height removes the dividers between preferences.
		this.setDivider(new ColorDrawable(0));
		this.setDividerHeight(0);
		return view;
	}

    /**
     * Returning false tells androidx not to store the new value, so subclasses that register this
     * fragment as a listener must override to accept changes.
     */
    @Override
    public boolean onPreferenceChange(Preference p, Object v) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        return false;
    }

}
