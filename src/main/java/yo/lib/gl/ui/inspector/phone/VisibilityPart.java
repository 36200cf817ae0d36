/*
 * Shows visibility as text formatted from the moment model's weather. The field is created on
 * first attach, rewritten on each update, and its colour and alpha follow the host's scheme.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class VisibilityPart extends PhoneInspectorPart {
   private StyledTextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[visibility]");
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
      // The formatting of the visibility value is left entirely to the weather utility.
      String text = WeatherUtil.formatVisibility(this.myHost.getMomentModel().weather);
      this.myTxt.setText(text);
      this.updateColor();
   }

   @Override
   public void doDetach() {
   }
}
