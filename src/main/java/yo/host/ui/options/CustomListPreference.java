/*
 * A ListPreference whose getSummary always returns null, so no summary is reported whatever was
 * passed to setSummary.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
        setSummary((CharSequence)null);
    }

    @Override
    public CharSequence getSummary() {
        return null;
    }
}
