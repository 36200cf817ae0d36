/*
 * Displays a preference row whose title and summary views are filled with fixed localized text on
 * every bind, replacing whatever title or summary the preference holds. The summary joins two
 * phrases with ". " and a final period and localizes the joined text again; the bound layout must
 * provide R.id.title and R.id.summary.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public class SubscriptionPreference extends Preference {
	private TextView titleView;
	private TextView summaryView;

	public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SubscriptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubscriptionPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.itemView;
		titleView = view.findViewById(R.id.title);
		titleView.setText(LocaleManager.getString("Remove limitations"));
		summaryView = view.findViewById(R.id.summary);
		summaryView.setText(LocaleManager.getString(LocaleManager.getString("No ads") + ". " + LocaleManager.getString("All landscapes available") + "."));
    }

}
