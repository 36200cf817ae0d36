/*
 * Exposes Door's currentMc as a mutable Kotlin property reference bound to one door. get reads
 * through getCurrentMc, while set writes the package-private field directly. The owner, name and
 * signature identify the property to Kotlin reflection.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import rs.lib.mp.display.DisplayObjectContainer;

final class DoorUpdateCurrentClosure extends MutablePropertyReference0 {
    DoorUpdateCurrentClosure(Door door) {
        super(door);
    }

    @Override
    public Object get() {
        // The receiver is the Door passed to the constructor, so the cast holds for every
        // instance.
        return ((Door) this.receiver).getCurrentMc();
    }

    @Override
    public void set(Object value) {
        ((Door) this.receiver).currentMc = (DisplayObjectContainer) value;
    }

    @Override
    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(Door.class);
    }

    @Override
    public String getName() {
        return "currentMc";
    }

    @Override
    public String getSignature() {
        return "getCurrentMc()Lrs/lib/mp/pixi/DisplayObjectContainer;";
    }
}
