/*
 * Checked exception that holds just the given message text.
 */
package indicators;

public class InputException extends Exception {
    public InputException(String message) {
        super(message);
        }
    }
