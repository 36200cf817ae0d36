/*
 * Renders wind in a compound view of speed text, a direction arrow, state text and units text.
 * update chooses between four layouts: no data or a wind error hides everything; calm shows only a
 * localized "Calm"; variable direction puts speed and units together in the units line with no
 * arrow; otherwise it shows speed, a rotated arrow, the direction text and the unit postfix. After
 * each change it recolours the view and invalidates it, so that the view's layout repositions the
 * pieces.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.Objects;

import app.units.UnitFormatter;
import app.units.UnitManager;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.weather.model.part.WindDirection;

public class WindPart extends PhoneInspectorPart {
   /**
    * Created on first doAttach; update and updateColor dereference it without a null check.
    */
   public WindView myView;

   private void updateColor() {
      int textColor = this.myHost.getTextColor();
      float textAlpha = this.myHost.getTextAlpha();
      // The arrow image is given a fixed colour whatever the scheme; only its alpha follows the
      // host.
      this.myView.arrow.getImage().setColor(16777215);
      this.myView.arrow.getImage().setAlpha(textAlpha);
      this.myView.speedTxt.setColor(textColor);
      this.myView.speedTxt.setAlpha(textAlpha);
      this.myView.stateTxt.setColor(textColor);
      this.myView.stateTxt.setAlpha(textAlpha);
      this.myView.unitsTxt.setColor(textColor);
      this.myView.unitsTxt.setAlpha(textAlpha);
   }

   @Override
   public void doAttach() {
      if(this.myView == null) {
         this.myView = new WindView(this.myHost);
      }
   }

   @Override
   public DisplayObject getView() {
      return this.myView;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      MomentWeather weather = this.myHost.getMomentModel().weather;
      Wind wind = weather.wind;
      // Speed is read before the data check, but it is only used on the paths with valid data.
      float speed = wind.speed.getValue();
      boolean arrowVisible;
      // Any wind error, or missing weather, falls through to the branch that hides everything.
      if(wind.error == null && weather.have) {
         this.myView.stateTxt.setVisible(true);
         if(wind.speed.calm) {
            this.myView.speedTxt.setVisible(false);
            this.myView.unitsTxt.setVisible(false);
            this.myView.stateTxt.setText(LocaleManager.getString("Calm"));
            arrowVisible = false;
         } else {
            // The absolute speed is formatted, so a negative stored speed is shown as positive.
            String speedValueText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
            float gustsSpeed = wind.gustsSpeed.getValue();
            String speedText;
            // Show the gusts as a range when they differ from the mean speed
            if(!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01D) {
               String gustsText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
               // If rounding formats both values to the same string, a single value is shown
               // instead of a range such as "5-5".
               if(!Objects.equals(gustsText, speedValueText)) {
                  speedText = speedValueText + "-" + gustsText;
               } else {
                  speedText = speedValueText;
               }
            } else {
               speedText = speedValueText;
            }

            // The unit comes from the currently selected unit system, so switching systems changes
            // the postfix on the next update.
            String windUnit = UnitManager.getInstance().getCurrentSystem().getUnit("wind_speed");
            WindDirection direction = wind.direction;
            if(!direction.variable) {
               float degrees = direction.getValue();
               // Degrees are converted to radians for the arrow; for example, 90 becomes about
               // 1.5708.
               float radians = (float)(degrees * Math.PI / 180.0D);
               this.myView.arrow.setDirection(radians);
               String unitPostfix = UnitFormatter.getPostfix(windUnit);
               this.myView.unitsTxt.setText(unitPostfix);
               this.myView.unitsTxt.setVisible(true);
               String directionText = WeatherUtil.formatWindDirection(degrees, true, false);
               this.myView.stateTxt.setText(directionText);
               this.myView.speedTxt.setText(speedText);
               this.myView.speedTxt.setVisible(true);
               arrowVisible = true;
            } else {
               // With a variable direction the speed field is hidden and the speed moves into the
               // units line, such as "5-8" followed by the unit postfix, with "Variable" as the
               // state.
               this.myView.speedTxt.setVisible(false);
               StringBuilder builder = new StringBuilder();
               StringBuilder prefix = builder.append(speedText).append(" ");
               String unitPostfix = UnitFormatter.getPostfix(windUnit);
               String unitsText = prefix.append(unitPostfix).toString();
               this.myView.unitsTxt.setText(unitsText);
               this.myView.unitsTxt.setVisible(true);
               String stateText = LocaleManager.getString("Variable");
               this.myView.stateTxt.setText(stateText);
               arrowVisible = false;
            }
         }
      } else {
         // Without usable data all three text fields are hidden, and the arrow is hidden below.
         this.myView.speedTxt.setVisible(false);
         this.myView.stateTxt.setVisible(false);
         this.myView.unitsTxt.setVisible(false);
         arrowVisible = false;
      }

      this.myView.arrow.setVisible(arrowVisible);
      this.updateColor();
      // Invalidating after visibility and text changes lets the view re-run its layout with the
      // new widths.
      this.myView.invalidate();
   }

   @Override
   public void doDetach() {
   }
}
