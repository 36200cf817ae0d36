/*
 * Event of type "egg" that carries the egg just found.
 */
package yo.lib.gl.effects.eggHunt;

import rs.lib.mp.event.Event;

public class EggEvent extends Event {
    public Egg egg;

    public EggEvent(Egg egg) {
        super("egg");
        this.egg = egg;
    }
}
