/*
 * Holds a dog's coat colour as an int, fixed at construction.
 */
package yo.lib.gl.town.dog;

/**
 * The coat colour of a dog.
 */
public class DogStyle {
	public final int color;

	public DogStyle(int color) {
		this.color = color;
	}
}
