/*
 * Shows the day length of the host's moment model in one text field that the host creates with a
 * placeholder. doAttach creates the field once, and update sets the formatted text and reapplies
 * the host's text color and alpha. onSchemeChange reapplies only the colors.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if (this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[dayLength]");
      }
   }

   @Override
   public void doDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.myTxt;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      String text = MomentModelUtil.formatDayLength(this.myHost.getMomentModel());
      this.myTxt.setText(text);
      this.updateColor();
   }
}
