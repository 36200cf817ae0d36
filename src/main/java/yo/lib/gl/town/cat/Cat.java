/*
 * A creature with an armature body from the cat factory and a unique name drawn from a shared
 * counter. randomise fixes a coat colour once, and each armature change tints the new armature
 * with it. tick advances the armature animation by elapsed seconds before the creature's own tick,
 * and a tap plays one of three quiet meows.
 */
package yo.lib.gl.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import app.render.RsMotionEvent;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A street cat: it walks in profile, sits down now and then and meows when tapped. Its coat colour
 * is picked at random.
 */
public class Cat extends Creature {
	private static final int[] COLORS = {0xffffff, 0x3a3a3a, 0xe8a060, 0x9a9a9a, 0xd8c8b0};
	private static int ourCounter = 0;
	public int color = -1;

	public Cat(CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().getFactory("cat");
		name = "cat-" + ourCounter++;
		setBody(new ArmatureBody(this, factory));
		tapSoundNames = new String[]{"cat-01", "cat-02", "cat-03"};
		tapVolumeFactor = 0.2f;
	}

	public ArmatureBody getCatBody() {
		return getBody();
	}

	public void randomise() {
		// -1 means no colour has been chosen yet; a colour that is already set is kept.
		if (color == -1) color = RandomUtils.pickFromIntArray(COLORS);
	}

	@Override
	protected void doArmatureChange() {
		Armature armature = getBody().getCurrentArmature();
		if (armature != null && color != -1) armature.getDisplay().setColorLight(color);
		updateLight();
	}

	@Override
	protected void doTap(RsMotionEvent e) {
		makeTapSound();
	}

	@Override
	public void tick(long deltaMs) {
		if (isDisposed()) return;
		if (getBody().isPlay()) getBody().advanceTime(deltaMs / 1000f);
		super.tick(deltaMs);
	}
}
