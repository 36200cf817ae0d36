/*
 * Mutable pair of float coordinates, both zero by default.
 */
package app.render;

public class Vector2 {
	public float x;
	public float y;

	public Vector2() {
		 x = 0;
		 y = 0;
	 }

	public Vector2(float x_, float y_) {
		 x = x_;
		 y = y_;
	 }
 }
