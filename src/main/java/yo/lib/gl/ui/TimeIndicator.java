/*
 * Skinned wrapper around a TimeLabel for a moment that sets its width from the UI scale and the
 * clock format, passing NaN for the height. Width is computed when the component is added to the
 * stage. When Debug2 is enabled, it is also recomputed on system setting changes. The skin
 * switches between the default and a transparent one, as in TemperatureIndicator.
 */
package yo.lib.gl.ui;

import app.core.DisplayInfo;
import app.core.SystemContext;

import rs.lib.gl.control.SkinnedComponent;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.time.Moment;

public class TimeIndicator extends SkinnedComponent {
   private Listener<Event> onTimeFormatChange = (Listener<Event>)((event) -> {
      this.updateSize();
   });
   private boolean myIsTransparent = false;
   private DisplayObjectContainer myTransparentSkin;

   public TimeIndicator(Moment moment) {
      super(new TimeLabel(moment));
      this.name = "timeIndicator";
   }

   private void updateSize() {
      ComponentHost host = this.getStage().getComponentHost();
      float s = host.getUiScale();
      // Width estimate is 100 per unit of UI scale, plus 20 for a 12-hour clock, times 1.5 without
      // DPI scaling. Scale 2 on a 12-hour clock without DPI scaling gives (200 + 40) * 1.5 = 360.
      float avgCharWidth = 100.0F * s;
      if (!SystemContext.getInstance().getClock().is24Hour()) {
         avgCharWidth += s * 20.0F;
      }

      if (!DisplayInfo.dpiScalingEnabled) {
         avgCharWidth *= 1.5F;
      }

      // The width is truncated to whole pixels; the height argument is NaN.
      this.setSize((float)((int)avgCharWidth), Float.NaN);
   }

   @Override
   protected DisplayObject doPickSkin() {
      DisplayObject defaultSkin = this.myDefaultSkin;
      return this.myIsTransparent ? this.myTransparentSkin : defaultSkin;
   }

   @Override
   protected void doStageAdded() {
      super.doStageAdded();
      if (Debug2.enabled) {
         SystemContext.getInstance().changeListeners.add(this.onTimeFormatChange);
      }

      this.updateSize();
   }

   @Override
   protected void doStageRemoved() {
      if (Debug2.enabled) {
         SystemContext.getInstance().changeListeners.removeListener(this.onTimeFormatChange);
      }

      super.doStageRemoved();
   }

   public TimeLabel getTimeLabel() {
      return (TimeLabel)this.getContent();
   }

   public void setTransparent(boolean transparent) {
      if (this.myIsTransparent != transparent) {
         this.myIsTransparent = transparent;
         this.invalidateSkin();
      }
   }

   public void setTransparentSkin(DisplayObjectContainer container) {
      if (this.myTransparentSkin != container) {
         this.myTransparentSkin = container;
         this.invalidateSkin();
      }
   }
}
