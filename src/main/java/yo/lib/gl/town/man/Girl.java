/*
 * A child townsperson whose body is built from the "girl" armature factory, with its age set to 16
 * at construction.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.gl.town.creature.CreatureContext;

public final class Girl extends Man {
    @Override
    public void randomise() {
        float vectorScale = this.vectorScale;
        // Speeds shrink as vectorScale grows: at 2 they are 7.8 and 20. The age-based infant scale
        // is applied before super.randomise() runs.
        this.animationXSpeed = 15.6F / vectorScale;
        this.animationZSpeed = 40.0F / vectorScale;
        this.setIdentityScale(this.getIdentityScale() * AnthropoUtil.INSTANCE.getInfantScaleForAge(this.age));
        super.randomise();
    }

    public Girl(CreatureContext creatureContext) {
        super(creatureContext);
        ArmatureFactory armatureFactory = creatureContext.getArmatureFactoryCollection().getFactory("girl");
        this.setBody(new GirlBody(this, armatureFactory));
        this.age = 16.0F;
    }
}
