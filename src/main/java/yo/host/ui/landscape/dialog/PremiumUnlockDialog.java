/*
 * Builds a prompt that sends the user to the full version of the app when they try a locked
 * landscape. For a premium landscape of type "plugin" it shows the landscape's name, a preview
 * image and "time trial is over" text; for any other id it shows generic text with no image. The
 * install button and the preview image both call openFullVersion, which chooses the store listing
 * or the unlock flow depending on whether the app is running on a desktop. dismissSignal fires on
 * every dismissal, and its listeners are never cleared here.
 */
package yo.host.ui.landscape.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.DisplayInfo;
import app.events.Signal;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.ratedialog.PlayStoreHelper;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;

public final class PremiumUnlockDialog {
   /**
    * Used for inflation, resources and launching the store.
    */
   private final Activity activity;
   public final Signal<Object> dismissSignal = new Signal<Object>();

   public PremiumUnlockDialog(Activity activity) {
      this.activity = activity;
   }

   /**
    * On desktop this opens the store listing; otherwise it asks PlayStoreHelper for the unlock
    * flow with argument 1.
    */
   private final void openFullVersion() {
      if (DisplayInfo.isDesktop) {
         PlayStoreHelper.openStore(this.activity);
      } else {
         PlayStoreHelper.openUnlock(this.activity, 1);
      }
   }

   @SuppressLint({"InflateParams"})
   public final AlertDialog createDialog(String landscapeId) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      LayoutInflater inflater = LayoutInflater.from(this.activity);
      final View view = inflater.inflate(R.layout.unlock_landscape_dialog, null, false);
      Resources resources = this.activity.getResources();
      int orientation = resources.getConfiguration().orientation;
      // Configuration.ORIENTATION_PORTRAIT is 1, so this is true only for portrait.
      boolean portrait = orientation == 1;
      String title = LocaleManager.getString("Get Full Version");
      ImageView image = (ImageView) view.findViewById(R.id.image);
      LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
      int drawableId;
      boolean available;
      // Only a known premium landscape of type "plugin" gets a specific title, image and trial
      // text; a null lookup result or any other landscape takes the generic branch.
      if (info != null && info.isPremium() && "plugin".equals(info.getManifest().getType())) {
         LandscapeManifest manifest = info.getManifest();
         String name = info.getManifest().getName();
         String landscapeLabel = LocaleManager.getString("Landscape");
         title = landscapeLabel + " - " + LocaleManager.getString(name);
         drawableId = manifest.drawableId;
         Drawable drawable = activity.getResources().getDrawable(drawableId, null);
         if (drawable != null) {
            image.setImageDrawable(drawable);
            // The image is only clickable when its drawable loaded.
            image.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View it) {
                  openFullVersion();
               }
            });
         }

         available = true;
      } else {
         // -1 marks that there is no image, and the visibility check below hides the view.
         drawableId = -1;
         available = false;
      }

      // 8 and 0 are View.GONE and View.VISIBLE: the image is hidden when there is no drawable, or
      // on a non-tablet outside portrait, so a phone in landscape orientation never shows the
      // preview.
      image.setVisibility(drawableId == -1 || !portrait && !DisplayInfo.isTablet ? 8 : 0);
      Button installButton = (Button) view.findViewById(R.id.install_full_version);
      installButton.setText(LocaleManager.getString("Unlock landscape"));
      installButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            openFullVersion();
         }
      });
      String content = LocaleManager.getString("All the landscapes available in Full Version of YoWindow");
      // "Time trial is over." is prepended only in the specific landscape case; otherwise just the
      // generic sentence is shown.
      String timeLeft = available ? LocaleManager.getString("Time trial is over.") + " " + content : content;

      ((TextView) view.findViewById(R.id.title)).setText(title);
      ((TextView) view.findViewById(R.id.install_full_version_text)).setText(timeLeft);
      builder.setView(view);
      final AlertDialog dialog = builder.create();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public final void onDismiss(DialogInterface it) {
            Signal.dispatch$default(dismissSignal, null, 1, null);
         }
      });

      return dialog;
   }
}
