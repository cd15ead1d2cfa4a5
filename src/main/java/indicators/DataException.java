/*
 * Checked exception carrying only a message, with no cause or extra state.
 */
package indicators;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
        }
    }
