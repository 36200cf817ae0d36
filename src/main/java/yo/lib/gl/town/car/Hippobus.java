/*
 * Bus whose body gets two colours. In 80% of cases it is beige with a random body colour;
 * otherwise one DOUBLE_COLORS value is used for both. With hippie set, stage-add places a random
 * symbol on each of five plates, with the fifth plate skipped 20% of the time. Each placed sprite
 * is kept in myDecorations so that doUpdateLight can give it the car's light transform. Hippie
 * buses also play their own tap sounds.
 */
package yo.lib.gl.town.car;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;
import rs.lib.util.StringUtils;

import yo.lib.gl.town.street.StreetLife;

public class Hippobus extends Car {
	private static final int BIEGE = 0xe4d9c8;
	
	private static final int FLOWER_INDEX = 0;
	private static final int PACIFIC_INDEX = 1;
	private static final int HEART_INDEX = 2;
	
	private static final int[] DOUBLE_COLORS = {0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2};
	private static final int[] BODY_ONLY_COLORS = {0x5ae3fc, 0x6991be, 0x98cce7, 0xfc8482, 0xe95c5c, 0x95cd69, 0xf5ce92};
	private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = {0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xFCC825, 0xf0c3c3, 0xfce025};
	private static final int[] HIPPIE_FLOWER_COLORS = {0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c, 0xceeae7, 0xffffff, 0xFFFFFF};
	/**
	 * Each plate gives a position in vector units, multiplied by the stage scale at placement, and
	 * a fixed sprite scale.
	 */
	private static final HippoDecorationPlate[] DECORATION_PLATES = new HippoDecorationPlate[] {
		new HippoDecorationPlate(-44f, -37f, 0.75f),
		new HippoDecorationPlate(-12f, -35f, 1f),
		new HippoDecorationPlate(19f, -34f, 0.65f),
		new HippoDecorationPlate(48f, -41f, 0.65f),
		new HippoDecorationPlate(72f, -31f, 0.57f),
	};
	/**
	 * Indexed by FLOWER_INDEX, PACIFIC_INDEX and HEART_INDEX. DECORATION_PROBABILITIES uses the
	 * same order, so the flower carries ten times the weight of each other symbol.
	 */
	private static final String[] DECORATION_SYMBOLS = new String[] {"HippoFlower", "HippoPacific", "HippoHeart"};
	
	private static final float[] DECORATION_PROBABILITIES = new float[] {1f, 0.1f, 0.1f};
	
	
	/**
	 * Null unless a hippie bus has been added to the stage, which is why doUpdateLight checks for
	 * null.
	 */
	private ArrayList<DisplayObject> myDecorations;
	
	
	/**
	 * Read at stage-add and on tap, so it must be set before the bus reaches the stage.
	 */
	public boolean hippie = false;
	
	public Hippobus(StreetLife streetLife) {
		super(streetLife, "HippobusSymbol");
		setVectorIdentityWidth(183);
		addHeadlight(87, -33);
		
		if (Math.random() < 0.8) {
			color1 = BIEGE;
			color2 = RandomUtils.pickFromIntArray(BODY_ONLY_COLORS);
        }
		else {
			color1 = RandomUtils.pickFromIntArray(DOUBLE_COLORS);
			color2 = color1;
        }
		honkSoundNames = CarSound.CUTE;
    }
	
	@Override
	protected void doStageAddedBeforeLight() {
		// A non-hippie bus returns before the list exists, so it gets no decorations and skips the
		// light pass over them.
		if (!hippie) return;
		float scale = getLandscapeVectorScale()*0.85f;
		myDecorations = new ArrayList<>();
        int length = DECORATION_PLATES.length;
		for (int i = 0; i < length; i++) {
			// Only the last plate, index 4, is optional, which gives hippie buses four or five
			// decorations.
			if (i == 4 && Math.random() < 0.2) continue;
			
			HippoDecorationPlate data = DECORATION_PLATES[i];
			int index = RandomUtils.randomWeightedIndex(DECORATION_PROBABILITIES);
			String symbol = DECORATION_SYMBOLS[index];
			DisplayObject m = streetLife.getActorsSpriteTree().createDobForKey(symbol);
			m.setX(data.x * scale);
			m.setY(data.y * scale);
			m.setScaleX(data.scale);
			m.setScaleY(data.scale);
			if (index == PACIFIC_INDEX) {
				// Pacific and heart symbols tilt by a random angle within about ±60 degrees, given
				// in radians.
				m.setRotation(RandomUtils.randomLerp(-1.0471976f, 1.0471976f));
            }
			else if (index == HEART_INDEX) {
				m.setRotation(RandomUtils.randomLerp(-1.0471976f, 1.0471976f));
            }
			else {
				// Flowers get three colour layers: a primary colour, a second colour, and a third
				// that is either random or white at 50/50.
				int[] primaryColors = PRIMARY_HIPPIE_FLOWER_COLORS;
				int[] hippieColors = HIPPIE_FLOWER_COLORS;
				DisplayObjectContainer mc = (DisplayObjectContainer)m;
				DisplayObject colorLayer1 = mc.getChildByName("color1");
				colorLayer1.setColorLight(RandomUtils.pickFromIntArray(primaryColors));
				DisplayObject colorLayer2 = mc.getChildByName("color2");
				colorLayer2.setColorLight(RandomUtils.pickFromIntArray(hippieColors));
				DisplayObject colorLayer3 = mc.getChildByName("color3");
				if (Math.random() < 0.5) {
					colorLayer3.setColorLight(RandomUtils.pickFromIntArray(hippieColors));
                }
				else colorLayer3.setColorLight(0xFFFFFF);
				// A uniform angle from 0 to 360 degrees, converted to radians, so flowers can face
				// any way.
				float rotation = (float)(Math.random() * 360 * Math.PI/180);
				m.setRotation(rotation);
            }
			myDecorations.add(m);
			addChild(m);
        }
    }
	
	@Override
	protected void doTapSound() {
		if (hippie) {
			// A hippie tap picks a number with randomIntBetween(1, 4) and plays "hippi-" plus its
			// twoDigits form. Other buses fall back to the base tap sound.
			int i = RandomUtils.randomIntBetween(1, 4);
			String name = "hippi-" + StringUtils.INSTANCE.twoDigits(i);
			startSound(name, 1);
        }
		else {
		    super.doTapSound();
        }
    }
	
	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		if (myDecorations != null) {
            int length = myDecorations.size();
			for (int i = 0; i < length; i++) {
				DisplayObject item = myDecorations.get(i);
				item.setColorTransform(light);
        	}
        }
    }
}
