/*
 * Sets up a female townsperson: the constructor attaches a body built from the "woman" armature
 * factory and six laugh sounds for taps, and randomise can make her up to 10% taller before the
 * inherited randomisation runs.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.StringUtils;

import yo.lib.gl.town.creature.CreatureContext;

public final class Woman extends Man {
    public Woman(CreatureContext creatureContext) {
        super(creatureContext);

        ArmatureFactory armatureFactory = creatureContext.getArmatureFactoryCollection().get("woman");
        setBody(new WomanBody(this, armatureFactory));
        String[] names = new String[6];

        for(int i = 0; i < 6; ++i) {
            // Builds the six names from suffixes 1 through 6, each formatted by twoDigits.
            names[i] = "woman_laugh-" + StringUtils.INSTANCE.twoDigits(i + 1);
        }

        tapSoundNames = names;
        canSitFront = true;
    }

    @Override
    public void randomise() {
        if (randomHeight) {
            // Multiplies the identity scale by a factor in [1, 1.1), for example 1.0 × (1 + 0.1 ×
            // 0.5) = 1.05.
            setIdentityScale((float) (getIdentityScale() * (1 + 0.1F * Math.random())));
        }

        super.randomise();
    }
}
