/*
 * Holds only a table's name, with no other state or behaviour.
 */
package yo.lib.gl.town.cafe;

/**
 * A table of the cafe, by the name of its clip.
 */
public class CafeTable {
	public final String name;

	public CafeTable(String name) {
		this.name = name;
	}
}
