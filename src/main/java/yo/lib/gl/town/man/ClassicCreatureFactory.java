/*
 * Maps creature type names to builders and makes a new creature of that type on each create call.
 * The static initialiser fills the map with seven entries (five kinds of people, a cat and a dog)
 * and sets the singleton INSTANCE, though create itself is static.
 */
package yo.lib.gl.town.man;

import java.util.HashMap;

import app.core.DebugLog;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.moroz.Moroz;

public final class ClassicCreatureFactory {
    public static final ClassicCreatureFactory INSTANCE;
    /**
     * Keys are exact, case-sensitive strings, filled once when the class loads.
     */
    private static HashMap<String, CreatureBuilder> map = new HashMap<>();

    private ClassicCreatureFactory() {
    }

    /**
     * An unknown name, e.g. "Boy" rather than "boy", is logged as severe and returns null, so
     * callers must handle a null creature.
     */
    public static final Creature create(CreatureContext context, String name) {
        CreatureBuilder builder = map.get(name);
        Creature creature;
        if(builder == null) {
            StringBuilder message = new StringBuilder();
            message.append("ClassicCreatureFactory.create(), builder not found, name=");
            message.append(name);
            DebugLog.logSevere(message.toString());
            creature = null;
        } else {
            // Each call builds a fresh instance; the builders hold no state.
            creature = builder.create(context);
        }

        return creature;
    }

    static {
        ClassicCreatureFactory factory = new ClassicCreatureFactory();
        INSTANCE = factory;
        // Each builder narrows its return type to the concrete kind, while create hands it back as
        // a Creature.
        map.put("gentleman", new CreatureBuilder() {
            @Override
            public Man create(CreatureContext creatureContext) {
                return new Gentleman(creatureContext);
            }
        });
        map.put("moroz", new CreatureBuilder() {
            @Override
            public Man create(CreatureContext creatureContext) {
                return new Moroz(creatureContext);
            }
        });
        map.put("woman", new CreatureBuilder() {
            @Override
            public Man create(CreatureContext creatureContext) {
                return new Woman(creatureContext);
            }
        });
        map.put("girl", new CreatureBuilder() {
            @Override
            public Man create(CreatureContext creatureContext) {
                return new Girl(creatureContext);
            }
        });
        map.put("boy", new CreatureBuilder() {
            @Override
            public Man create(CreatureContext creatureContext) {
                return new Boy(creatureContext);
            }
        });
        map.put("cat", new CreatureBuilder() {
            @Override
            public Cat create(CreatureContext creatureContext) {
                return new Cat(creatureContext);
            }
        });
        map.put("dog", new CreatureBuilder() {
            @Override
            public Dog create(CreatureContext creatureContext) {
                return new Dog(creatureContext);
            }
        });
    }
}
