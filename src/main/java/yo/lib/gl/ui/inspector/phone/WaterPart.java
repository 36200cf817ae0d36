/*
 * Shows the water swimming temperature after a localized "Water" label. The field is visible only
 * when weather data exists and a swimming temperature is provided. doAttach creates the field
 * lazily. update sets the text, then sets visibility, then reapplies the host's colour and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[water]");
      }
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
      // The swimming temperature is read before the visibility check, so it is fetched even when
      // it will not be shown.
      YoNumber swimmingTemperature = weather.water.swimmingTemperature;
      boolean visible;
      if(weather.have && swimmingTemperature.isProvided()) {
         visible = true;
      } else {
         visible = false;
      }

      // Text is rebuilt only when visible, so a hidden field keeps its previous text.
      if(visible) {
         StringBuilder builder = new StringBuilder();
         String label = LocaleManager.getString("Water");
         StringBuilder prefix = builder.append(label).append(" ");
         // The swimming-temperature number is formatted in the weather's context, not as a bare
         // value.
         String temperature = WeatherUtil.formatTemperature(weather, swimmingTemperature, false, false);
         // For example, a label of "Water" and a formatted temperature of "18°" give "Water 18°".
         String text = prefix.append(temperature).toString();
         this.myTxt.setText(text);
      }

      // Visibility is applied after the text, so the field is never shown with text that is out of
      // date.
      this.myTxt.setVisible(visible);
      this.updateColor();
   }

   @Override
   public void doDetach() {
   }
}
