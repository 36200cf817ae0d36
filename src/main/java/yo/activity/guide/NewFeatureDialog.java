/*
 * A tutorial step that shows a feature dialog. The dialog is a custom layout filled with the
 * title, summary, image and button text set beforehand, plus a localized "New" label. Tapping the
 * OK button or the image runs onOk and dismisses the dialog. A cancel, such as the back key, runs
 * onCancelled, and every close runs onDismissed. onDispose detaches the show and cancel listeners
 * and cancels a dialog that is still on screen.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.core.DisplayInfo;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public class NewFeatureDialog extends TutorialStepController {

	private String title;
	private String summary;
	private Dialog dialog;
	private int imageResId;
	/**
	 * Defaults to the localized "Try". setButtonText overrides it if called before launch.
	 */
	private String buttonText = LocaleManager.getString("Try");

	public NewFeatureDialog(GuideHost host) {
		super(host);
	}

	private final void onOkClicked() {
        onOk();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        if (dialog == null) {
            return;
        }
        // The show and cancel listeners are cleared and the dialog cancelled on dispose so the
        // disposed step is not finished again; onDismissed still runs.
        dialog.setOnShowListener(null);
        dialog.setOnCancelListener(null);
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    protected void launch()
    {
        showDialog();
    }

	/**
	 * The setters must run before launch(), because each field is read once while the view is
	 * built.
	 */
	private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.new_feature_dialog_layout, null);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(title);
        textView  = view.findViewById(R.id.summary);
        textView.setText(summary);
        textView = view.findViewById(R.id.new_text);
        textView.setVisibility(View.VISIBLE);
        textView.setText(LocaleManager.getString("New"));
        builder.setView(view);
        builder.setCancelable(true);
        // This local dialog shadows the field and is the one the click listeners capture. The
        // field is assigned only just before show().
        Dialog dialog = builder.create();
        Button button = view.findViewById(R.id.ok_button);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {


            public final void onClick(View it)
            {
                NewFeatureDialog.handleOkClick(NewFeatureDialog.this);
                dialog.dismiss();
            }

       
        });
        ImageView imageView = view.findViewById(R.id.image);
        Fragment mobileFragment = getActivityController();
        Drawable drawable = ResourcesCompat.getDrawable(mobileFragment.getResources(), this.imageResId, null);
        imageView.setImageDrawable(drawable);
        Fragment fragment = getActivityController();
        Resources resources = fragment.getResources();
        // The image shows in portrait, or in any orientation when DPI scaling is off. It is hidden
        // only in landscape with scaling on.
        boolean portraitOrientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        imageView.setVisibility(portraitOrientation || !DisplayInfo.dpiScalingEnabled ? View.VISIBLE : View.GONE);
        imageView.setOnClickListener(new View.OnClickListener() {


            public final void onClick(View it)
            {
                NewFeatureDialog.handleOkClick(NewFeatureDialog.this);
                dialog.dismiss();
            }

      
        });
        // Cancelling a dialog also dismisses it, so onCancelled is followed by onDismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {



            public final void onCancel(DialogInterface it)
            {
                NewFeatureDialog.this.onCancelled();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {


            public final void onDismiss(DialogInterface it)
            {
                NewFeatureDialog.this.onDismissed();
            }
        });
        this.dialog = dialog;
        dialog.show();
    }

	public void onOk()
    {
        throw null;
    }

	protected void onCancelled()
    {
        throw null;
    }

	protected void onDismissed()
    {
        throw null;
    }

	public final void setSummary(String value) {
		summary = value;
	}

	public final void setTitle(String value) {
		title = value;
	}

	public final void setImageResId(int value) {
		imageResId = value;
	}

    /**
     * Sets the OK button text
     */
    public final void setButtonText(String text)
    {
        this.buttonText = text;
    }



	/**
	 * Static entry point used by both click listeners. It only forwards to the private
	 * onOkClicked, which calls onOk.
	 */
	public static final void handleOkClick(NewFeatureDialog _this)
    {
        _this.onOkClicked();

    }
}
