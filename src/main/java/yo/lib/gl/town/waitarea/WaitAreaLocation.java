/*
 * Street location that stands for a wait area on the area's street. reserve and release are passed
 * on to the area. A man entering gets a script that runs ManWaitAreaScript for this area as a
 * sub-script.
 */
package yo.lib.gl.town.waitarea;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.StreetLocation;

public final class WaitAreaLocation extends StreetLocation {
   private final WaitArea area;

   public WaitAreaLocation(WaitArea area) {
      super();
      this.area = area;
      this.road = area.getStreet();
   }

   @Override
   public Script createEnterScript(Man man) {
      return new ManScript(man) {
         @Override
         protected void doStart() {
            ManWaitAreaScript s = new ManWaitAreaScript(WaitAreaLocation.this.getArea(), man);
            this.runSubScript(s);
         }
      };
   }

   public final WaitArea getArea() {
      return this.area;
   }

   @Override
   public void release() {
      this.area.releaseLocation(this);
   }

   @Override
   public void reserve() {
      this.area.reserveLocation(this);
   }
}
