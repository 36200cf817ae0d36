/*
 * Lets a control or skin be switched between pressed and released states.
 */
package rs.lib.gl.control;

public abstract interface Pressable {
	public abstract void setPressed(boolean pressed);
}
