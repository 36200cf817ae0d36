/*
 * Shows a text description of the host's moment weather in one host-made text field. The field is
 * created once in doAttach, so update and onSchemeChange must come after it. update replaces the
 * text with WeatherUtil's formatted description and then reapplies the host's current text color
 * and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class DescriptionPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if (this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[description]");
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
      MomentWeather weather = this.myHost.getMomentModel().weather;
      String s = WeatherUtil.formatDescription(weather);
      this.myTxt.setText(s);
      this.updateColor();
   }
}
