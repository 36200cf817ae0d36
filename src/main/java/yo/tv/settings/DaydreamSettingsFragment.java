/*
 * Shows an informational guided step about the Daydream setting, with no actions of its own. The
 * guidance panel uses a custom layout whose help TextView displays an HTML string resource with
 * inline icons. onCreateGuidanceStylist swaps in that layout and fills the text, and
 * DaydreamImageGetter supplies the drawables for the HTML image tags.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

/**
 * Class-wide lint suppression for API-level checks.
 */
@SuppressLint("NewApi")
public class DaydreamSettingsFragment extends GuidedStepFragment {

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                LocaleManager.getString("Daydream"),
                null,
                "YoWindow",
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp)
                );
        return guidance;
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance savedInstanceState) {
                View v = super.onCreateView(inflater, container, savedInstanceState);
                // R.layout.tv_daydream_guidance must contain a TextView with id help; if
                // findViewById returned null, setText would throw.
                TextView helpTextView = (TextView) v.findViewById(R.id.help);
                // Parsed in compact HTML mode; img tags are resolved through DaydreamImageGetter,
                // and no custom tag handler is given.
                Spanned spanned = HtmlCompat.fromHtml(getString(R.string.daydream_help), HtmlCompat.FROM_HTML_MODE_COMPACT, new DaydreamImageGetter(), null);
                helpTextView.setText(spanned);
                return v;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            super.onCreateActions(actions, savedInstanceState);
        }

    /**
     * Maps the image source names "settings" and "daydream" to 24px icons; any other source yields
     * null.
     */
    private class DaydreamImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int imageId;
            if (source.equals("settings")) {
                imageId = R.drawable.ic_settings_white_24px;
            }
            else if (source.equals("daydream")) {
                imageId = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else {
                return null;
            }

            // This is a non-static inner class, so getResources() belongs to the enclosing
            // fragment.
            Drawable drawable = getResources().getDrawable(imageId);
            // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size;
            // without bounds it would have zero size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());

            return drawable;
        }
    }
}
