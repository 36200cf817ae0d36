/*
 * Supplies a float value on demand through one method.
 */
package app.audio;

public interface FloatSource {
	float run();
}
