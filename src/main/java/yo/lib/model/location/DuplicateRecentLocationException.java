/*
 * An IllegalStateException that carries only its message, so handlers of IllegalStateException
 * also catch it.
 */
package yo.lib.model.location;

/**
 * Thrown when a location id is still among the recent locations after it was removed.
 */
public class DuplicateRecentLocationException extends IllegalStateException {
    public DuplicateRecentLocationException(String message) {
        super(message);
    }
}
