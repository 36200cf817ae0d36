/*
 * Abstract base for TV settings steps: it pops the fragment back stack only when hosted by
 * TvSettingsActivity, and subclasses declare whether they allow multiple selections.
 */
package yo.tv.settings;

import android.app.Activity;

import androidx.leanback.app.GuidedStepFragment;

public abstract class BaseSettingsFragment extends GuidedStepFragment {

    protected void popSettingsBackStack () {
        Activity a = getActivity();
        if (!(a instanceof TvSettingsActivity)) {
            return;
        }
        TvSettingsActivity sa = (TvSettingsActivity) a;
        sa.getFragmentManager().popBackStack();
    }

    public abstract boolean isMultiSelect();

}
