/*
 * It has one method, so a builder can be given as a lambda over the context.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * Makes a new creature of one kind for a context.
 */
public interface CreatureBuilder {
    Creature create(CreatureContext context);
}
