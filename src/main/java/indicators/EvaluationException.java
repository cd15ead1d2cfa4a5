/*
 * Checked exception that only carries the message passed to it.
 */
package indicators;

public class EvaluationException extends Exception {
    public EvaluationException(String message) {
        super(message);
        }
    }
