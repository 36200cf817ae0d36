/*
 * Shows the day's sunrise time next to a sunrise icon in the phone inspector. doAttach builds the
 * icon-and-text label once, and it must run before getView or update, because the label is null
 * until then. update reads the rise time from the host's moment model and writes either the
 * clock-formatted time or a lowercased localized "Absent". The label's colour and alpha are copied
 * from the host on each update and on each scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.Locale;

import app.core.SystemContext;
import app.render.TextureSprite;
import app.render.ThreadStage;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.TooltipContent;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

public class SunrisePart extends PhoneInspectorPart {
   /**
    * Null until the first doAttach, then kept and reused on later attaches.
    */
   private TooltipContent myLabel;

   /**
    * Called from both update and onSchemeChange, so the label follows the host's current text
    * colour and alpha.
    */
   private void updateColor() {
      this.myLabel.setColor(this.myHost.getTextColor());
      this.myLabel.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      // Without this guard, each re-attach would build a new label and drop the one already
      // returned by getView.
      if(this.myLabel == null) {
         float scale = ThreadStage.Companion.getCurrent().getUiManager().getDpiScale();
         // The icon-to-text gap scales with DPI; a scale of 2 gives an 8 px gap.
         float gap = scale * 4.0F;
         StyledTextField textField = this.myHost.createSimpleTextField("[sunrise]");
         TextureSprite icon = Engine.getInstance().uiAtlas.createSprite("sunrise");
         this.myLabel = new TooltipContent(icon, textField);
         this.myLabel.setGap(gap);
         ((LinearCellLayout)this.myLabel.getLayout()).setAlignment(2);
      }
   }

   @Override
   public DisplayObject getView() {
      return this.myLabel;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      // The rise time is read fresh from the host's moment model on every update.
      long riseTime = this.myHost.getMomentModel().day.getSunRiseSetTime().getRiseTime();
      String text;
      // 0 means there is no sunrise on this day
      if(riseTime != 0L) {
         text = SystemContext.getInstance().getClock().formatTime(riseTime, false, true);
      } else {
         // Lowercased with the default locale so the word reads as part of the label.
         text = LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
      }

      this.myLabel.getTxt().setText(text);
      this.updateColor();
   }

   @Override
   public void doDetach() {
   }
}
