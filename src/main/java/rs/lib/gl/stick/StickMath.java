/*
 * Squares a value while keeping its sign, then multiplies by target.
 */
package rs.lib.gl.stick;

public class StickMath
{
	public static float scaledSignedSquare(float value, float target)
	{
		return target * value * Math.abs(value);
	}
}
