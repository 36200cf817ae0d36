/*
 * Wraps a time label bound to the host's moment. update does nothing here, so refreshing the shown
 * time is left to the label itself.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
   private TimeLabel myLabel;

   @Override
   public void doAttach() {
      if(this.myLabel == null) {
         // The label is built once, on the first attach, from the moment that exists at that time.
         this.myLabel = new TimeLabel(this.myHost.getMomentModel().moment);
      }
   }

   @Override
   public DisplayObject getView() {
      return this.myLabel;
   }

   @Override
   public void doDetach() {
   }

   @Override
   public void update() {
   }
}
