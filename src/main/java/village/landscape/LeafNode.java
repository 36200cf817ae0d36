/*
 * Pairs one leaf display object with its sway phase, which starts at zero.
 */
package village.landscape;

import rs.lib.mp.display.DisplayObject;

public class LeafNode {
	public float angle = 0f;
	public DisplayObject node;

	public LeafNode(DisplayObject node) {
		super();
		this.node = node;
	}
}
