/*
 * Shows a discounted full-version offer in a dialog, or opens the unlock screen instead when the
 * subscription is already unlimited. Displaying the dialog writes -1 as the offer's launch count
 * and keeps the host fragment busy until the dialog is dismissed. The dialog image is loaded from
 * a URL built from the sale percent and a supported language code. Cancelling the dialog reads the
 * Remind Me Later box and, when it is ticked, reschedules the offer.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.DebugLog;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;
import yo.host.ratedialog.ImageLoader;
import yo.host.ratedialog.PlayStoreHelper;

public class SaleGuide extends TutorialStepController {
    /**
     * Taken from the check box on cancel, on dismiss and on an image tap, but only onSkipped acts
     * on it.
     */
    private boolean remindMeLater = false;

    public SaleGuide(GuideHost v) {
        super(v);
    }
    
    private void onSkipped() {
        DebugLog.logInfo("skipped, remindMe=" + remindMeLater);

        if (this.remindMeLater) {
            // Example: launch count 10 and delta 5 schedule the next show at launch 15 and store
            // delta 10. The doubled delta therefore only spaces out the show after that.
            long launchCount = GeneralOptions.getLaunchCount();
            long delta = OfferOptions.getOfferLaunchDelta(OfferOptions.saleOfferId);
            // double a show delta
            OfferOptions.setOfferLaunchDelta(OfferOptions.saleOfferId, delta * 2L);
            // next show at the current launch count plus the delta
            OfferOptions.setOfferLaunchCount(OfferOptions.saleOfferId, launchCount + delta);
        }

        finish();
    }

    private void openStorePage() {
        PlayStoreHelper.openStorePage(this.contextProvider.getFragment().getActivity());
    }

    private void showSaleDialog() {
        long launchCounter = OfferOptions.getOfferLaunchCount(OfferOptions.saleOfferId);
        boolean isFirstShow = launchCounter < 0;
        if (launchCounter == 0) {
            isFirstShow = false;
        }

        // Written on every display. onSkipped can later replace it with a future launch count.
        OfferOptions.setOfferLaunchCount(OfferOptions.saleOfferId, -1);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View layout = inflater.inflate(R.layout.sale_dialog_layout, null);
        YoHost host = YoHost.getInstance();

        long salePercent = host.getAppSettings().getSalePercent();

        ((TextView) layout.findViewById(R.id.name)).setText("YoWindow - " + LocaleManager.getString("Full Version"));
        String salePriceText = LocaleManager.getString("Sale! {0}% off", new String[]{"" + salePercent});
        ((TextView) layout.findViewById(R.id.sale)).setText(salePriceText);
        TextView summary = (TextView) layout.findViewById(R.id.summary);

        // When the locale has its own translation of the notification-area line, the two-line
        // summary becomes a three-item list.
        String longSummary = LocaleManager.getString("No ads, no limitations, all landscapes available") + "\n- " + LocaleManager.getString("Forecast in notification area");
        if (LocaleManager.getLocalString("Forecast in notification area") != null) {
            longSummary = "- " + LocaleManager.getString("No advertising") + "\n- " + LocaleManager.getString("All landscapes available") + "\n- " + LocaleManager.getString("Forecast in notification area");
        }
        summary.setText(longSummary);

        final CheckBox remindMeCheckBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
        remindMeCheckBox.setVisibility(View.VISIBLE);
        // Pre-checked, so a plain cancel reschedules the offer unless the box is unticked.
        remindMeCheckBox.setChecked(true);
        remindMeCheckBox.setText(LocaleManager.getString("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getApp().getContext());
        builder.setView(layout).setCancelable(true);

        final Dialog dialog = builder.create();

        Button getFullVersionButton = (Button) layout.findViewById(R.id.add_button);
        getFullVersionButton.setText(LocaleManager.getString("Get Full Version"));
        // The dismiss listener reads the check box after this button closes the dialog.
        getFullVersionButton.setOnClickListener((v) -> {
            SaleGuide.this.openStorePage();
            dialog.dismiss();
        });

        // image
        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        imageView.setOnClickListener((v) -> {
            SaleGuide.this.remindMeLater = remindMeCheckBox.isChecked();
            SaleGuide.this.openStorePage();
            dialog.dismiss();
        });

        String imageUrl = "http://images.example/img/forever/sale" + salePercent;
        String languageCode = LocaleManager.getLanguageCode(LocaleManager.getLocale());
        // Ukrainian uses the Russian image, and any code not in the list falls back to English.
        // For example, "uk" becomes "ru" and "nl" becomes "en".
        if ("uk".equals(languageCode)) {
            languageCode = "ru";
        }

        String supportedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr";
        String[] languages = supportedLanguages.split(",");
        if (!StringUtils.instance.containsString(languages, languageCode)) {
            languageCode = "en";
        }

        // Example: sale percent 50 with language "de" ends the URL in "sale50/de.png".
        imageUrl = imageUrl + "/" + languageCode + ".png";

        ImageLoader.loadImage(this.contextProvider.getFragment().getActivity(), imageUrl, R.drawable.ic_yowindow, imageView);

        // show
        dialog.setCanceledOnTouchOutside(true);
        // Only a cancel runs onSkipped, which reschedules and finishes. A dismiss from the
        // button or image only notifies the activity.
        dialog.setOnCancelListener((di) -> {
            SaleGuide.this.remindMeLater = remindMeCheckBox.isChecked();
            SaleGuide.this.onSkipped();
        });
        dialog.setOnDismissListener((d) -> {
            SaleGuide.this.remindMeLater = remindMeCheckBox.isChecked();
            SaleGuide.this.contextProvider.getFragment().endBusy();
        });
        // Paired with endBusy in the dismiss listener, which Android also runs after a cancel.
        this.contextProvider.getFragment().beginBusy();

        dialog.show();
    }

    private void showIfNeeded() {
        YoHost host = YoHost.getInstance();
        // Unlimited subscribers are sent to the unlock screen and never see the dialog.
        if (host.getModel().getSubscriptionStatus().isUnlimited()) {
            PlayStoreHelper.openUnlockScreen(this.contextProvider.getFragment().getContext(), true);
        } else {
            showSaleDialog();
        }
    }

    @Override
    protected void launch() {
        showIfNeeded();
    }
}
