/*
 * Shows when the weather was last updated, as one text field. doAttach creates the field lazily.
 * update formats the update time from the moment model's weather and then reapplies the host's
 * text colour and alpha, as onSchemeChange also does.
 */
package yo.lib.gl.ui.inspector.phone;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class UpdateTimePart extends PhoneInspectorPart {
   private StyledTextField myTxt;
   private Timer myUpdateTimer = new Timer(1000L);

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         // The bracketed placeholder stays only until the first update replaces it.
         this.myTxt = this.myHost.createSimpleTextField("[updateTime]");
      }
   }

   @Override
   public void doDetach() {
      this.myUpdateTimer.stop();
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
      this.myUpdateTimer.stop();
      MomentModel momentModel = this.myHost.getMomentModel();
      // The text is rebuilt from the weather on every update call.
      String text = WeatherUtil.formatUpdateTime(momentModel.weather, true);
      this.myTxt.setText(text);
      // The colour is reapplied after the text is set, so new text matches the current scheme.
      this.updateColor();
   }
}
