/*
 * Displays the current temperature as one text field. doAttach creates the field lazily in the
 * host's temperature font style, and update fills it from the moment model's weather. The host's
 * colour and alpha are reapplied after each update and scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class TemperaturePart extends PhoneInspectorPart {
   /**
    * Null until doAttach; update and getView rely on it already existing.
    */
   public StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         // Uses the host's dedicated temperature font style instead of the simple text field the
         // other parts use.
         this.myTxt = new StyledTextField(this.myHost.temperatureFontStyle);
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
      // The formatted text is taken from the moment model's weather on every update.
      String text = WeatherUtil.formatTemperature(this.myHost.getMomentModel().weather, false);
      this.myTxt.setText(text);
      this.updateColor();
   }

   @Override
   public void doDetach() {
   }
}
