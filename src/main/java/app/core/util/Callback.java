/*
 * Has a single abstract method, so a lambda can stand for it.
 */
package app.core.util;

/**
 * Receives a value.
 */
public interface Callback<T> {
    void call(T value);
}
