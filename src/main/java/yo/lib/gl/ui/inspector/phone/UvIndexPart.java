/*
 * Shows a localized "UV index" label followed by the numeric index. The field is shown only when
 * weather data exists and an index value is provided. doAttach creates the field lazily before
 * update or getView use it. The host's text colour and alpha are reapplied after each update and
 * scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[uvIndex]");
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
      boolean visible;
      // Both conditions must hold: weather data present, and an index provided within it.
      if(weather.have && weather.ultraVioletIndex.isProvided()) {
         visible = true;
      } else {
         visible = false;
      }

      // Hiding the field does not clear it, so a hidden field keeps its last text until it becomes
      // visible again.
      this.myTxt.setVisible(visible);
      if(visible) {
         // The value is read only after the provided check has passed.
         int uvIndex = weather.ultraVioletIndex.value;
         StringBuilder builder = new StringBuilder();
         String label = LocaleManager.getString("UV index");
         // For example, a localized label of "UV index" and a value of 7 give "UV index 7".
         String text = builder.append(label).append(" ").append(uvIndex).toString();
         this.myTxt.setText(text);
      }

      this.updateColor();
   }

   @Override
   public void doDetach() {
   }
}
