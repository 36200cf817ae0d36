/*
 * Bound Kotlin property reference for one SlidingDoor's myDob, with get returning the field and
 * set replacing it.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import rs.lib.mp.display.DisplayObject;

final class SlidingDoorUpdateClosure extends MutablePropertyReference0 {
   SlidingDoorUpdateClosure(SlidingDoor door) {
      super(door);
   }

   @Override
   public String getName() {
      return "myDob";
   }

   @Override
   public KDeclarationContainer getOwner() {
      return Reflection.getOrCreateKotlinClass(SlidingDoor.class);
   }

   @Override
   public String getSignature() {
      return "getMyDob()Lrs/lib/mp/pixi/DisplayObject;";
   }

   @Override
   public Object get() {
      // Each call casts the stored receiver back to SlidingDoor before the field is read.
      return ((SlidingDoor) this.receiver).myDob;
   }

   public void set(Object value) {
      ((SlidingDoor) this.receiver).myDob = (DisplayObject) value;
   }
}
