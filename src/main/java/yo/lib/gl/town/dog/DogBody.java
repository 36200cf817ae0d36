/*
 * Builds dog armatures that are flipped horizontally and, for the "Profile" armature, tinted with
 * a per-instance light color. Two shared styles, white and black, are created by the first
 * constructor call and kept in a static array. randomise picks one of them and takes its color
 * only while color still holds its initial value. Call it before building the armature so that the
 * tint applies.
 */
package yo.lib.gl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {
	public static final String[] ARMATURE_NAMES = new String[] {"Profile"};

	private static int STYLE_COUNT = 0;
	
	/**
	 * STYLE_COUNT++ hands out indices in declaration order: WHITE gets 0 and BLACK gets 1, which
	 * leaves STYLE_COUNT at 2 for the array size.
	 */
	private static final int WHITE = STYLE_COUNT++;

	private static final int BLACK = STYLE_COUNT++;
	
	private static DogStyle[] ourStyles = null;

	public int color = 0xffffffff;
	
	public static final String SIT = "Sit";

	public DogBody (Dog dog, ArmatureFactory armatureFactory) {
		super(dog, armatureFactory);
		// The styles are static, so only the first dog creates them and later dogs reuse the same
		// array.
		if(ourStyles == null) {
			ourStyles = new DogStyle[STYLE_COUNT];
			ourStyles[WHITE] = new DogStyle(0xeeeeee);
			ourStyles[BLACK] = new DogStyle(0x303030);
		}
	}

		private void updateProfile (Armature armature) {
		updateProfileJoint(armature, "BodyAll");
		updateProfileJoint(armature, "L11");
		updateProfileJoint(armature, "L12");
		updateProfileJoint(armature, "L13");
		updateProfileJoint(armature, "L21");
		updateProfileJoint(armature, "L22");
		updateProfileJoint(armature, "L23");
		updateProfileJoint(armature, "L31");
		updateProfileJoint(armature, "L32");
		updateProfileJoint(armature, "L33");
		updateProfileJoint(armature, "L41");
		updateProfileJoint(armature, "L42");
		updateProfileJoint(armature, "L43");
		
	}

	/**
	 * Applies the instance color as the light tint of the named bone's display.
	 */
	private void updateProfileJoint (Armature armature, String name) {
		DisplayObject dob = (DisplayObject)armature.findBone(name).getDisplay();
		dob.setColorLight(color);
	}

	private void updateStaticPose (Armature armature) {
		DisplayObject dob = (DisplayObject)armature.findBone("body").getDisplay();
	}
	
	@Override
	public Armature buildArmature(String armatureName) {
		Armature armature = armatureFactory.buildArmature(armatureName);

		DisplayObject dob = armature.getDisplay();
		// Negating the current scale mirrors the armature horizontally and keeps its size.
		dob.setScaleX(dob.getScaleX() * -1);
		// This compares references, so it matches the constant itself or an equal literal, since
		// Java interns literals.
		if(ARMATURE_NAMES[0] == armatureName) {
			updateProfile(armature);
		}
		
		return armature;
	}

	public void randomise () {
		DogStyle style = RandomUtils.pickFromArray(ourStyles);
		// After the first pick, color no longer equals the initial value, so repeated calls keep
		// the first style.
		if(this.color == 0xffffffff) {
			color = style.color;
		}
	}

}
