/*
 * A checked exception, so callers must catch or declare it; it carries only a message.
 */
package yo.activity;

/**
 * Thrown by YoActivityInput when the launch intent names data that can not be opened.
 */
public class YoActivityInputException extends Exception {
    public YoActivityInputException(String message) {
        super(message);
    }
}
