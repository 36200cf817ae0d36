/*
 * Shows the dew point formatted from the host's moment weather in a single host-made text field.
 * doAttach creates it once, and update writes the formatted text and then reapplies the host's
 * text color and alpha. Scheme changes refresh only the colors.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class DewPointPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if (this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[humidity]");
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
      String text = WeatherUtil.formatDewPoint(this.myHost.getMomentModel().weather);
      this.myTxt.setText(text);
      this.updateColor();
   }
}
