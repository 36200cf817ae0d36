/*
 * Delivery lorry that carries one decoration sprite chosen from seven ids. Each id maps to a
 * Decoration giving a sprite name, an offset and a list of colour styles. randomise picks an id by
 * the styleProbabilities weights, then a style, then creates the sprite "Lorry" plus the
 * capitalised name and adds it to the container. setDecorationAndStyle lets a caller choose both
 * and replaces any earlier sprite. doUpdateLight tints the body layers color1 to color3 with the
 * style's colours times the scene light and then lights the decoration. Tap sounds depend on the
 * decoration id.
 */
package yo.lib.gl.town.car;

import java.util.HashMap;
import java.util.Map;

import app.core.color.HslColor;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorMath;
import rs.lib.util.RandomUtils;
import rs.lib.util.StringUtils;

import yo.lib.gl.town.street.StreetLife;

public class Lorry extends Car {
	public static final int beigeDark = 0xC7B390, beigeLight = 0xECD6AF, pink = 0xFFB4BF, blue = 0x84B8D1, ice=0xdbe3ea, milk=0xf2e8cd;
	public static final int niceBlue=0x4E7EAF, brown=0xBF8055, salad=0xA4D2A8;
	private static final int dirtyLightOrange = 0xE38168;
	private static final HslColor ourTempHsl = new HslColor();
    /**
     * Default palettes for decorations without their own styles. The style arrays are declared
     * above ourDecorations because static fields start in text order, and Decoration reads them
     * when it is built.
     */
    private static final LorryStyle[] STYLES = {
	new LorryStyle(beigeLight, beigeLight, blue),
	new LorryStyle(milk, beigeLight, blue),
	new LorryStyle(brown),
	new LorryStyle(milk),
	new LorryStyle(beigeDark)
    };
    private static final LorryStyle[] MILK_STYLES = {new LorryStyle(ice)};
    private static final LorryStyle[] MEAT_STYLES = {new LorryStyle(0xB5595E), new LorryStyle(beigeLight), new LorryStyle(beigeDark)};
    private static final LorryStyle[] PIZZA_STYLES = Lorry.createPizzaStyles();
    private static final LorryStyle[] ICE_CREAM_STYLES = {new LorryStyle(milk, pink, pink), new LorryStyle(milk, salad, salad), new LorryStyle(milk, blue, blue)};
    private static final LorryStyle[] HOT_DOG_STYLES = {new LorryStyle(beigeDark)};
    private static final LorryStyle[] POST_STYLES = {new LorryStyle(niceBlue, blue, blue)};

    /**
     * Each id takes the next value, so PIZZA is 0 and POST is 6, and the counter ends at 7. It
     * sizes styleProbabilities, so these lines must stay above the constructor's use and above
     * ourDecorations.
     */
    private static int DECORATION_COUNT = 0;
    public static final int PIZZA = DECORATION_COUNT++;
    public static final int ICE_CREAM = DECORATION_COUNT++;
    public static final int HOT_DOG = DECORATION_COUNT++;
    public static final int BREAD = DECORATION_COUNT++;
    public static final int MILK = DECORATION_COUNT++;
    public static final int MEAT = DECORATION_COUNT++;
    public static final int POST = DECORATION_COUNT++;
    
    private static final Map<Integer, Decoration> ourDecorations = createDecorations();
    
    private Decoration myDecoration;
    private int myDecorationId = -1;
    private DisplayObject myDecorationMc;

    private int myPizzaHonkCounter = 0;
	
	private LorryStyle myStyle;
	/**
	 * One weight per decoration id, indexed by the id constants. It is public so callers can
	 * change it before randomise. The constructor gives PIZZA, POST, MILK, MEAT and BREAD 0.5 each
	 * and HOT_DOG 0.1, while ICE_CREAM keeps the array's default of 0.
	 */
	public float[] styleProbabilities;
	
	public Lorry(StreetLife streetLife) {
		super(streetLife, "LorrySymbol");
		setVectorIdentityWidth(160.55f);
		addHeadlight(72, -27);
		styleProbabilities = new float[DECORATION_COUNT];
		styleProbabilities[PIZZA] = 0.5f;
		styleProbabilities[POST] = 0.5f;
        
		styleProbabilities[PIZZA] = 0.5f;
		styleProbabilities[MILK] = 0.5f;
		styleProbabilities[MEAT] = 0.5f;
		styleProbabilities[BREAD] = 0.5f;
        
		styleProbabilities[HOT_DOG] = 0.1f;
		
		honkSoundNames = new String[]{"honk-chrysler"};
    }
    
    /**
     * Maps each id to its sprite name, offset and styles. BREAD uses the three-argument
     * constructor, so it falls back to STYLES.
     */
    private static HashMap<Integer, Decoration> createDecorations() {
        HashMap<Integer, Decoration> map = new HashMap<Integer, Decoration>();
        map.put(PIZZA, new Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES));
        map.put(ICE_CREAM, new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES));
        map.put(HOT_DOG, new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES));
        map.put(BREAD, new Decoration("bread", -66.2f, -91.9f));
        map.put(MILK, new Decoration("milk", -69.45f, -96.6f, MILK_STYLES));
        map.put(MEAT, new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES));
        map.put(POST, new Decoration("post", -31.8f, -79, POST_STYLES));
        return map;
    }
    
    private static LorryStyle[] createPizzaStyles() {
        LorryStyle[] result = {
                new LorryStyle(milk, 0x927d58, 0x927d58),
                new LorryStyle(milk),
                new LorryStyle(beigeLight),
                new LorryStyle(beigeDark),
                new LorryStyle(milk, 8698065, 8698065),
                new LorryStyle(beigeLight, 0xD96446, 0x388D38)
        };
        return result;
    }
    
    /**
     * The neon logo takes airLight, while the flag and pizza take the plain light; each is used
     * only when present and visible. If none of them applies, including when the sprite is not a
     * container, the whole decoration gets light instead.
     */
    private void updateDecorationLight () {
        boolean isContentTransformed = false;
        if (myDecorationMc instanceof DisplayObjectContainer) {
            DisplayObjectContainer dobContainer = (DisplayObjectContainer)myDecorationMc;
            DisplayObject neonLogoMc = dobContainer.getChildByName("neonLogo");
            if (neonLogoMc != null && neonLogoMc.isVisible()) {
                neonLogoMc.setColorTransform(airLight);
                isContentTransformed = true;
            }
            DisplayObject flagMc = dobContainer.getChildByName("flag");
            if (flagMc != null && flagMc.isVisible()) {
                flagMc.setColorTransform(light);
                isContentTransformed = true;
            }
            DisplayObject pizzaMc = dobContainer.getChildByName("pizza");
            if (pizzaMc != null && pizzaMc.isVisible()) {
                pizzaMc.setColorTransform(light);
                isContentTransformed = true;
            }
        }
		
        if (!isContentTransformed) {
            myDecorationMc.setColorTransform(light);
        }
    }
    
    /**
     * Only the neon logo flips: direction 2 gives scaleX 1 and any other direction gives -1.
     * Without a neon logo nothing changes.
     */
    private void updateLogoDirection() {
        DisplayObject textLogoMc = null;
        if (myDecorationMc instanceof DisplayObjectContainer) {
            DisplayObjectContainer dobContainer = (DisplayObjectContainer)myDecorationMc;
            textLogoMc = (DisplayObject)dobContainer.getChildByName("neonLogo");
        }
        if (textLogoMc != null) {
            textLogoMc.setScaleX(getDirection() == 2 ? 1: -1);
        }
    }

    protected void doTapSound() {
        // In state 1 a pizza lorry alternates tarantella-02 and tarantella-03; the first such tap
        // raises the counter to 1, which is odd, so it plays 02. In other states it plays
        // tarantella-01. An ice-cream lorry plays entertainer-03 in state 1 and entertainer-01
        // otherwise, replaced by entertainer-02 20% of the time.
        if (myDecorationId == PIZZA) {
            String name = "tarantella-01";
            if (getState() == 1) {
                myPizzaHonkCounter++;
                name = myPizzaHonkCounter % 2 == 0 ? "tarantella-03" : "tarantella-02";
            }
            honk(name);
        }
        else if (myDecorationId == ICE_CREAM) {
            String name = getState() == 1 ? "entertainer-03" : "entertainer-01";
            if (Math.random() < 0.2) name = "entertainer-02";
            honk(name);
        }
        else if (myDecorationId == MILK) {
            int num = RandomUtils.randomIntBetween(1, 4);
            honk("moo-" + StringUtils.INSTANCE.twoDigits(num));
        }
        else {
            super.doTapSound();
        }
    }

    protected void doUpdateLight() {
        super.doUpdateLight();

        // Each layer rebuilds the shared buffer v from its own style colour before multiplying by
        // light, so reusing v does not carry tints between layers. myStyle must already be set by
        // randomiseStyle or setDecorationAndStyle.
        DisplayObject color1Mc = (DisplayObject)getContainer().getChildByName("color1");
        if (color1Mc != null) {
            ColorMath.setMultiplyColorOpaque(v, myStyle.color1);
            ColorMath.multiplyInPlace(v, light);
            color1Mc.setColorTransform(v);
		}
        DisplayObject color2Mc = (DisplayObject)getContainer().getChildByName("color2");
        if (color2Mc != null) {
            ColorMath.setMultiplyColorOpaque(v, myStyle.color2);
            ColorMath.multiplyInPlace(v, light);
            color2Mc.setColorTransform(v);
        }
        DisplayObject color3Mc = (DisplayObject)getContainer().getChildByName("color3");
        if (color3Mc != null) {
            ColorMath.setMultiplyColorOpaque(v, myStyle.color3);
            ColorMath.multiplyInPlace(v, light);
            color3Mc.setColorTransform(v);
        }

        updateDecorationLight();
    }
	
	public void randomise () {
		// The style and decoration are chosen before the base randomise runs.
		randomiseStyle();
		super.randomise();
	}
	
	public void randomiseStyle () {
		float scale = getLandscapeVectorScale()*0.85f;
		SpriteTree actorsSpriteTree = streetLife.getActorsSpriteTree();
        myDecorationId = RandomUtils.randomWeightedIndex(styleProbabilities);
        myDecoration = ourDecorations.get(myDecorationId);
        // Falls back to STYLES when a decoration has no style list.
        LorryStyle[] styles = myDecoration.styles != null ? myDecoration.styles : STYLES;
        myStyle= RandomUtils.pickFromArray(styles);
        myDecorationMc = actorsSpriteTree.createDobForKey("Lorry" + StringUtils.INSTANCE.capitalize(myDecoration.name));
        myDecorationMc.setX(myDecoration.x * scale);
        myDecorationMc.setY(myDecoration.y * scale);
        getContainer().addChild(myDecorationMc);
        if (myDecorationId == PIZZA) {
            DisplayObjectContainer decorationContainer = (DisplayObjectContainer) myDecorationMc;
            DisplayObject neonLogoMc = decorationContainer.getChildByName("neonLogo");
            // Pizza lorries show the neon logo and the flag on independent coin flips. Without the
            // flag, the logo moves down 8 scaled units.
            neonLogoMc.setVisible(Math.random() < 0.5);
            DisplayObject flagMc = decorationContainer.getChildByName("flag");
            flagMc.setVisible(Math.random() < 0.5);
            if (!flagMc.isVisible()) {
                neonLogoMc.setY(neonLogoMc.getY() + 8 * scale);
			}
        }
    }
    
    /**
     * With a null style, one is picked from the decoration's list. An id missing from
     * ourDecorations leaves myDecoration null, and the next dereference throws. The previous
     * sprite is removed first, so at most one set by this method stays attached.
     */
    public void setDecorationAndStyle (int decoId, LorryStyle style) {
        myDecorationId = decoId;
        myDecoration = ourDecorations.get(decoId);
        if (style == null) {
            LorryStyle[] styles = myDecoration.styles != null ? myDecoration.styles : STYLES;
            style = RandomUtils.pickFromArray(styles);
        }
        myStyle = style;
        float scale = getLandscapeVectorScale()*0.85f;
        if (myDecorationMc != null) {
            getContainer().removeChild(myDecorationMc);
        }
        myDecorationMc = streetLife.getActorsSpriteTree().createDobForKey("Lorry" + StringUtils.INSTANCE.capitalize(myDecoration.name));
        myDecorationMc.setX(myDecoration.x * scale);
        myDecorationMc.setY(myDecoration.y * scale);
        getContainer().addChild(myDecorationMc);
	}
	
	@Override
	public void setDirection(int value) {
		if (getDirection() == value) return;
		super.setDirection(value);
		
		updateLogoDirection();
    }
    
    /**
     * Sprite placement and palette for one decoration id. The offsets are in vector units and are
     * scaled when the sprite is placed.
     */
    private static class Decoration {
        public String name;
        public float x;
        public float y;
        public LorryStyle[] styles;

        public Decoration (String name, float x, float y) {
            this(name, x, y, STYLES);
        }

        public Decoration (String name, float x, float y, LorryStyle[] styles) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.styles = styles;
        }
    }
}
