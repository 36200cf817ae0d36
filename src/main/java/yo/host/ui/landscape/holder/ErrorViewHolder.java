/*
 * Shows a localized load-error message and a Retry button that asks the shared LandscapeViewModel
 * to retry. The texts are set once in the constructor. The button has no click handler until
 * setRetryListener is called.
 */
package yo.host.ui.landscape.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;

public final class ErrorViewHolder extends BaseViewHolder {
    private final TextView errorText;
    private final Button retryButton;
    private final LandscapeViewModel viewModel;

    public ErrorViewHolder(View view, LandscapeViewModel landscapeViewModel) {
        super(view);
        this.viewModel = landscapeViewModel;
        this.errorText = (TextView) view.findViewById(R.id.text);
        // The string is looked up by its English key, so the text follows the current locale.
        this.errorText.setText(LocaleManager.getString("Landscape load error"));
        this.retryButton = (Button) view.findViewById(R.id.button);
        this.retryButton.setText(LocaleManager.getString("Retry"));
    }

    public final void setRetryListener() {
        // Calling this again replaces the earlier listener rather than adding a second one.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                viewModel.retry();
            }
        });
    }

    @Override
    public int getItemViewType2() {
        // View type 3 marks the error row.
        return 3;
    }
}
