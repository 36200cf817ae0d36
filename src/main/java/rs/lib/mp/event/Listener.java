/*
 * Callback interface whose single method receives each dispatched value.
 */
package rs.lib.mp.event;

public interface Listener<T> {
	void onEvent(T event);
}
