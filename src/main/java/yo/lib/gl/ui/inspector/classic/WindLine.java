/*
 * Builds and refreshes one inspector row for wind: a text field, a rotating arrow and a second
 * text field for the direction, laid out side by side in a LayoutContainer. doAttach creates these
 * views once and must run before update or onSchemeChange, because both use them. update reads the
 * host's moment weather and picks a hidden, error, calm, variable or directional layout. It then
 * reapplies the host's text color and alpha through updateColor.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.render.TextureSprite;
import app.render.ThreadStage;
import app.text.layout.StyledTextField;
import app.units.UnitFormatter;
import app.units.UnitManager;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;

public class WindLine extends TabletInspectorLine {
   private LayoutContainer myContainer;
   private StyledTextField myStateTxt;
   private StyledTextField myTxt;
   private ArrowControl myArrow;

   /**
    * Only the arrow's alpha follows the host scheme, because its image gets a fixed color; both
    * text fields take the host's color and alpha.
    */
   private void updateColor() {
      int color = this.myHost.getTextColor();
      float alpha = this.myHost.getTextAlpha();
      this.myArrow.getImage().setColor(16777215);
      this.myArrow.getImage().setAlpha(alpha);
      this.myTxt.setColor(color);
      this.myTxt.setAlpha(alpha);
      this.myStateTxt.setColor(color);
      this.myStateTxt.setAlpha(alpha);
   }

   @Override
   public void doAttach() {
      // The null check makes attach idempotent, so re-attaching keeps the same views and their
      // last text. Children are added in display order: label text, arrow, direction text. Spacing
      // is scaled by the UI scale, e.g. 15 px at scale 2.
      if (this.myContainer == null) {
         float eg = ThreadStage.Companion.getInstance().getUiManager().getScale();
         LinearCellLayout lay = new LinearCellLayout();
         lay.setSpacing(7.5F * eg);
         lay.setAlignment(2);
         this.myContainer = new LayoutContainer(lay);
         this.myTxt = new StyledTextField(this.myHost.fontStyle);
         this.myTxt.alignment = 0;
         this.myContainer.addChild(this.myTxt);
         TextureSprite tt = Engine.getInstance().uiAtlas.createSprite("arrow1");
         tt.setFiltering(1);
         this.myArrow = new ArrowControl(tt);
         // This initial arrow angle of 30 degrees, in radians, stays until update sees a usable
         // direction.
         this.myArrow.setDirection(((float)Math.PI / 6F));
         this.myContainer.addChild(this.myArrow);
         this.myStateTxt = new StyledTextField(this.myHost.fontStyle);
         this.myStateTxt.alignment = 0;
         this.myContainer.addChild(this.myStateTxt);
      }
   }

   @Override
   public void doDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.myContainer;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      WeatherUi weatherUi = Engine.getInstance().weatherUi;
      String wt = LocaleManager.getString("Wind");
      MomentWeather weather = this.myHost.getMomentModel().weather;
      Wind wind = weather.wind;
      float speed = wind.speed.getValue();
      boolean have = weather.have;
      String err = null;
      String msg = "";
      // the direction is only used when the wind data has no error
      boolean hasDirection = have;
      boolean showArrow = false;
      // An error either hides the whole row, when weatherUi.skip accepts it, or replaces the text
      // with a formatted error message. In both cases the arrow stays hidden.
      if (have) {
         err = wind.error;
         if (err != null) {
            if (weatherUi.skip(err)) {
               have = false;
            } else {
               msg = weatherUi.formatErrorText(wt, err);
            }
            hasDirection = false;
         }
      }

      // Missing weather or a skipped error hides the row and leaves the previous text and colors
      // as they were.
      this.myContainer.setVisible(have);
      if (have) {
         this.myStateTxt.setVisible(false);
         if (err == null) {
            // Calm gives label-plus-word text, with the direction text and arrow hidden.
            if (wind.speed.calm) {
               msg = LocaleManager.getString("Calm");
               msg = wt + ":  " + msg;
            } else {
               String speedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
               float gusts = wind.gustsSpeed.getValue();
               // Gusts are appended only when they are known and differ from the speed by more
               // than 0.01, e.g. speed 5 and gusts 9 give "5-9"; equal values show a single
               // number. Signs are dropped with abs.
               if (!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01D) {
                  String gustsSpeedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(gusts), false);
                  speedText = speedText + "-" + gustsSpeedText;
               }

               String unitName = UnitManager.getInstance().getCurrentSystem().getUnit("wind_speed");
               msg = wt + "  " + speedText + " " + UnitFormatter.getPostfix(unitName);
               this.myStateTxt.setVisible(false);
               // A variable direction keeps the label and adds the lowercased localized word, with
               // no arrow.
               if (wind.direction.variable) {
                  String s = LocaleManager.getString("Variable");
                  String sl = s.toLowerCase(Locale.getDefault());
                  msg = msg + " " + sl;
               } else {
                  this.myStateTxt.setVisible(true);
                  float mydirection = wind.direction.getValue();
                  // Degrees are turned into radians for the arrow, e.g. 90 gives about 1.571.
                  if (hasDirection) {
                     double radians = mydirection * Math.PI / 180.0;
                     this.myArrow.setDirection((float)radians);
                  }

                  // With a fixed direction the label is dropped from the main text, since the
                  // direction text and arrow follow it.
                  msg = speedText + " " + UnitFormatter.getPostfix(unitName);
                  this.myStateTxt.setText(WeatherUtil.formatWindDirection(mydirection, true, false));
                  showArrow = hasDirection;
               }
            }
         }

         this.myTxt.setText(msg);
         // Invalidate lets the layout recompute after the text and visibility change.
         this.myContainer.invalidate();
         this.myArrow.setVisible(showArrow);
         this.updateColor();
      }
   }
}
