/*
 * Shows the Easter egg hunt welcome dialog as a guide step. showWelcomeDialog sends an analytics
 * event, marks the stage model's egg hunt welcome as seen and saves it, then fills the shared
 * new-feature layout with the title, summary, Start button and egg image. launch() passes finish()
 * as the dismiss callback, so the step ends when the dialog closes.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.Map;

import app.main.AppController;

import rs.lib.core.Analytics2;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.options.EggHuntStore;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TutorialStepController {

    public EggHuntGuide(GuideHost controller) {
        super(controller);
    }

    /**
     * welcomeSeen is stored before anything is shown, so GuideHost's egg hunt check, which
     * requires it to be false, does not offer the hunt again however the dialog ends. The callback
     * may be null.
     */
    public void showWelcomeDialog(Runnable callback) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "welcome");
        Analytics2.trackEvent("eggHunt", data);
        AppController app = controller.getFragment().getViewController();
        EggHuntModel model = app.getStageHolder().sceneView.getYostage().getModel().eggHuntModel;
        model.welcomeSeen = true;
        EggHuntStore.saveEggHunt(model);

        final String title = LocaleManager.getString("Easter egg hunt");
        // The count 15 fills the {0} placeholder of the localized text.
        String summary = LocaleManager.getFormattedString("Try to find {0} eggs we have hidden in YoWindow", new String[]{ "15" } );
        LayoutInflater inflater = LayoutInflater.from(controller.getFragment().getMainActivity());
        View content = inflater.inflate(R.layout.new_feature_dialog_layout, null);
        TextView titleText = content.findViewById(R.id.title);
        titleText.setText(title);
        TextView newText = content.findViewById(R.id.new_text);
        // The shared layout's new_text label is hidden for this dialog.
        newText.setVisibility(View.GONE);
        TextView tv = content.findViewById(R.id.summary);
        tv.setText(summary);

        AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
        builder.setView(content)
                .setCancelable(true);

        Dialog dialog = builder.create();

        Button button = content.findViewById(R.id.ok_button);
        button.setText(LocaleManager.getString("Start"));
        // The Start button and the image both only dismiss the dialog; neither starts anything
        // else.
        button.setOnClickListener((v) -> dialog.dismiss());

        ImageView imageView = content.findViewById(R.id.image);
        Drawable drawable = ResourcesCompat.getDrawable(controller.getFragment().getResources(), R.drawable.egg_hunt_512, null);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener((v) -> dialog.dismiss());

        // Touches outside do not close the dialog, but setCancelable(true) still lets Back cancel
        // it, and a cancelled dialog is dismissed as well.
        dialog.setCanceledOnTouchOutside(false);

        // Each way of closing ends in this listener, so the callback runs whichever control closed
        // the dialog.
        dialog.setOnDismissListener((DialogInterface dlg) -> {
            if (callback != null) callback.run();
        });

        dialog.show();
    }


    @Override
    protected void launch() {
        // The step finishes only after the dialog is dismissed, not when it is shown.
        showWelcomeDialog(() -> {
            finish();
        });
    }
}
