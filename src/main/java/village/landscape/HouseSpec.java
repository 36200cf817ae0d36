/*
 * Holds per-house values read by HouseLightPart; the name argument is never stored, and the
 * shorter constructors default hasGarland to false and kind to null.
 */
package village.landscape;

public class HouseSpec {
	public float width;
	public float depth;
	public boolean hasGarland;
	public String kind;

	public HouseSpec(String name, float width, float depth) {
		this(name, width, depth, false);
	}

	public HouseSpec(String name, float width, float depth, boolean hasGarland) {
		this(name, width, depth, hasGarland, null);
	}

	public HouseSpec(String name, float width, float depth, boolean hasGarland, String kind) {
		super();
		this.width = width;
		this.depth = depth;
		this.hasGarland = hasGarland;
		this.kind = kind;
	}
	
}
