/*
 * Unchecked exception that carries only a message.
 */
package yo.valdero.core;

/**
 * Thrown when a photo cannot be decoded at any sample size with the memory left.
 */
public class NotEnoughMemoryException extends RuntimeException {
    public NotEnoughMemoryException(String message) {
        super(message);
    }
}
