/*
 * Builds a single-choice picker dialog from public fields and reports what the user does through
 * three signals. The fields are read when createDialog runs, so they must be set before that call.
 * Row taps dispatch the index on selectionSignal, the optional OK button dispatches confirmSignal,
 * and cancelling dispatches cancelSignal. Dismissal removes every listener, so reusing an instance
 * means subscribing again.
 */
package yo.host.ui.landscape.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.events.Signal;
import app.touch.StringPair;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public final class LandscapePickerDialog {
    public final Signal<Object> confirmSignal = new Signal<Object>();
    public final Signal<Object> cancelSignal = new Signal<Object>();
    /**
     * Carries the index of the tapped row.
     */
    public final Signal<Integer> selectionSignal = new Signal<Integer>();
    /**
     * Placeholder shown as the title unless a caller replaces it.
     */
    public String title = "[Title]";
    public CharSequence[] items = new CharSequence[0];
    /**
     * Index of the row that starts checked; it is also the only row buildItems marks enabled.
     */
    public int selectedIndex;
    /**
     * When true, the dialog uses a custom layout that holds an OK button; when false, nothing
     * dispatches confirmSignal.
     */
    public boolean showConfirmButton;

    public LandscapePickerDialog() {
    }

    /**
     * Each item becomes a StringPair keyed by its index as text, so items {"A", "B", "C"} give
     * keys "0", "1", "2". Only the second entry gets a hint, and enabled is true only at
     * selectedIndex, so an index outside the range leaves every row disabled.
     */
    private final List<StringPair> buildItems() {
        List list = (List)(new ArrayList());
        int selected = this.selectedIndex;
        int i = 0;

        for(int n = this.items.length; i < n; ++i) {
            StringPair it = new StringPair(String.valueOf(i), items[i].toString());
            list.add(it);

            if (i == 1) {
                it.hint = LocaleManager.getString("Keep the landscape while moving between cities");
            }

            boolean isSelected;
            if (i != selected) {
                isSelected = false;
            } else {
                isSelected = true;
            }

            it.enabled = isSelected;
        }

        return (List)list;
    }

    public final AlertDialog createDialog(Activity activity) {
        // An empty item list is rejected with IllegalStateException before any view is built.
        if (this.items.length == 0) {
            throw new IllegalStateException("Check failed.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(this.title);
            List<StringPair> list = this.buildItems();
            CheckedPropertyAdapter adapter = new CheckedPropertyAdapter(activity, R.layout.checked_property_view_layout, list);
            if (this.showConfirmButton) {
                View view = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);

                builder.setView(view);
                Button okButton = (Button) view.findViewById(R.id.ok);

                okButton.setText(LocaleManager.getString("OK"));

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                         Signal.dispatch$default(LandscapePickerDialog.this.confirmSignal, null, 1, null);
                    }
                });
            }

            builder.setSingleChoiceItems(adapter, this.selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                     // The adapter's checked row is updated before listeners hear the new index.
                     adapter.selectItem(i);
                     LandscapePickerDialog.this.selectionSignal.dispatch(Integer.valueOf(i));
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                     Signal.dispatch$default(LandscapePickerDialog.this.cancelSignal, null, 1, null);
                }
            });

            // Cancelling also dismisses the dialog, so cancelSignal listeners run before this
            // clears them.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                     LandscapePickerDialog.this.clearSignals();
                }
            });

            return dialog;
        }
    }

    public final void clearSignals() {
        this.confirmSignal.removeAll();
        this.cancelSignal.removeAll();
        this.selectionSignal.removeAll();
    }
}
